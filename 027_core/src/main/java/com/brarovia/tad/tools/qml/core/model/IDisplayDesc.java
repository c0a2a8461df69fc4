package com.brarovia.tad.tools.qml.core.model;

/**
 * Provides all the descriptive texts to display that belong together with an IComponent or IProperty
 *
 *
 */
public interface IDisplayDesc {

	/**
	 * Name shown to the user.
	 */
	String getDisplayName();

	String getShortDesc();

	String getLongDesc();
}
