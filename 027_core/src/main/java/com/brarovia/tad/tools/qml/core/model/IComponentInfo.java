package com.brarovia.tad.tools.qml.core.model;

/**
 * Structural type information for a component, shared by all instances of that type.
 */
public interface IComponentInfo extends IBaseComponentInfo {

	/**
	 * A custom component is a type that is defined by the user with a qml file.
	 *
	 * @return <code>true</code> if this components is backed by a .qml file
	 */
	boolean isCustomComponent();

}
