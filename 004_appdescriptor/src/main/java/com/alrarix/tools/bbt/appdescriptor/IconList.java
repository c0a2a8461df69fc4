/*
 * Marker subtype of ImageList that adds no members of its own.
 */
package com.alrarix.tools.bbt.appdescriptor;

public interface IconList extends ImageList {

}
