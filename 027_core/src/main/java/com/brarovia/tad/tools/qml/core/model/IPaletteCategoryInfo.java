/*
 * A palette category with a display name and a dynamic marker.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IPaletteCategoryInfo {

	String getDisplayName();

	boolean isDynamic();

}
