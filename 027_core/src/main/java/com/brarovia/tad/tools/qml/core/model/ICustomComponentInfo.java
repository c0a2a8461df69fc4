package com.brarovia.tad.tools.qml.core.model;

/**
 * Info for a component type defined by a user QML file rather than a built-in type.
 */
public interface ICustomComponentInfo extends IComponentInfo {

	/**
	 * The name of the custom component.
	 *
	 * @see IComponentInfo#isCustomComponent()
	 */
	String getComponentName();

}
