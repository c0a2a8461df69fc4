/*
 * Marker subtype of AssetFilter that adds no members of its own.
 */
package com.alrarix.tools.bbt.appdescriptor;

public interface ExcludePattern extends AssetFilter {

}
