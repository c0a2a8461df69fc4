package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
  * Represents a reference to another IComponent.
 *
 *
 */
public interface IReference {

	/**
	 * Dirty when what this reference resolves to changes.
	 */
	IFlag getReferenceFlag();

	/**
	 * @return id
	 */
	String getReferenceID();

	/**
	 * @see IReferenceValue#getAllowedComponentInfoList()
	 */
	List<? extends IComponentInfo> getAllowedComponentInfoList();

	/**
	 * @return A component instance or null
	 */
	IComponent getSingleComponentOnly();

	/**
	 * Get all the components that the id declares or an empty list
	 *
	 * @return a list of all valid components
	 */
	List<? extends IComponent> getAllComponentList();

	/**
	 * Get all the components that the id declares or an empty list, including components that do not match the {@link IReferenceValue} requirements.
	 *
	 * @return a list of all components that declare an id
	 */
	List<? extends IComponent> getAllComponentListIncludingIncompatible();

}
