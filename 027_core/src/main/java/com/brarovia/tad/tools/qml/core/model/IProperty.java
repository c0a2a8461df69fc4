package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.parser.TextRange;

/**
 * One property binding of a component; it owns the bound value.
 */
public interface IProperty extends IAtom, IValueOwner {

	/**
	 * Structural information about this property
	 *
	 * @return {@link IPropertyInfo} instance
	 */
	IPropertyInfo getPropertyInfo();

	/**
	 * Some convenience access to the owning component.
	 *
	 * @return {@link IComponent} instance
	 */
	IComponent getOwner();

	/**
	 * A shortcut method that can be used to determin whether a property info
	 * describes/resembles the default property of it's declaring component.
	 *
	 * @return True if the property info describes a default property of the declaring component, false otherwise.
	 */
	boolean isDefaultProperty();

	/**
	 * A shortcut method that can be used to determine whether a property info describes/resembles an array property which expects an {@link IArrayValue} as value
	 *
	 * @return True if the property info describes a array property which expects an {@link IArrayValue} as value, false otherwise.
	 */
	boolean isArrayValueBased();

	/**
	 * Flag for this property itself; the hierarchy flag also covers its value and any nested
	 * component.
	 */
	IFlag getDirectFlag();

	IFlag getHierarchyFlag();

	/**
	 * @return The value object of this property
	 *
	 */
	IValue getValue();

	/**
	 * Get value textRange from {@link #getValue()}
	 *
	 * @return TextRange instance
	 */
	TextRange getValueTextRange();

	/**
	 * Removes the binding
	 */
	void resetValue();

	/**
	 * Sets a simple value.
	 *
	 * @param simpleValue {@link SimpleValueKind}
	 * @param value       {@link Object}
	 */
	void setSimpleValue(SimpleValueKind simpleValue, Object value);

	/**
	 * The id referenced component from this file
	 *
	 * @param instanceId {@link String}
	 */
	void setReferenceValue(String instanceId);

	/**
	 * The single enum value of a regular property
	 *
	 * @param enumInfo      {@link IEnumInfo}
	 * @param enumValueInfo {@link IEnumValueInfo}
	 */
	void setEnumValue(IEnumInfo enumInfo, IEnumValueInfo enumValueInfo);

	/**
	 * Create a new structural component and return the live component model object.
	 *
	 * @param componentInfo {@link IComponentInfo}
	 * @return {@link IComponent}
	 */
	IComponent setComponentValue(IComponentInfo componentInfo);

	/**
	 * Create a new custom component and return the live component model object.
	 *
	 * @param componentName {@link String}
	 * @return {@link IComponent}
	 */
	IComponent setCustomComponentValue(String componentName);
}
