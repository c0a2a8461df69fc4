package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.List;

/**
 * A node of the parsed QML model: one component instance with its property and signal bindings,
 * owned by a model or a component value.
 */
public interface IComponent extends IAtom {

	IComponentInfo getComponentInfo();

	List<? extends IProperty> getPropertyList();

	/**
	 * Looks a property up by its QML name; the overload taking an IPropertyInfo looks it up by
	 * structural info instead.
	 */
	IProperty getPropertyFor(String qmlName);

	IProperty getPropertyFor(IPropertyInfo property);

	/**
	 * List of signals defined for this component.
	 *
	 * @return If this component is on error, the signal list might be NULL or contain only partial parsed signal values
	 */
	List<? extends ISignal> getSignalList();

	/**
	 * Looks up the signal with the given display name
	 *
	 * @param qmlName
	 *            a signal display name
	 * @return {@link ISignal} instance or <code>null</code> if no signal with the given name was found
	 */
	ISignal getSignalFor(String qmlName);

	ISignal getSignalFor(ISignalInfo signalInfo);



	/**
	 * Flag for changes to this component itself; the hierarchy flag below also covers changes
	 * anywhere beneath it.
	 */
	IFlag getDirectFlag();

	IFlag getHierarchyFlag();



	/**
	 * Gives access to the owner of this component. The component might be nested in a component value, otherwise the owner might be a model.
	 *
	 * @return The owner of this component
	 */
	IComponentOwner getOwner();

	/**
	 * The QML id of this instance, as set through setInstanceID.
	 */
	String getInstanceID();

	/**
	 * @see ICustomComponentInfo#getComponentName()
	 */
	boolean isCustomComponent();

	/**
	 * @see ICustomComponentInfo#getComponentName()
	 */
	String getCustomName();

	/**
	 * Source range of this component in the QML text.
	 */
	TextRange getTextRange();

	/**
	 * Removes this component from its parent.
	 *
	 */
	void removeFromParent();

	void setInstanceID(String instanceID);

}
