package com.brarovia.tad.tools.qml.core.model;

/**
 * A property value that holds a nested component; it also acts as the owner of that component.
 */
public interface IComponentValue extends IValue, IComponentOwner {

	/**
	 * If there is no component specified, still there is an info object which specifies the allowed components that can be assigned to this value
	 *
	 *
	 * @return {@link IComponentInfo} instance
	 */
	IComponentInfo getAllowedComponentInfo();

	/**
	 * Flag for changes to this value itself; the hierarchy flag also covers the nested component.
	 */
	@Override
	IFlag getDirectFlag();

	IFlag getHierarchyFlag();

	/**
	 * @return {@link IComponent} instance or <code>null</code> if there is no component specified
	 */
	IComponent getComponent();
}
