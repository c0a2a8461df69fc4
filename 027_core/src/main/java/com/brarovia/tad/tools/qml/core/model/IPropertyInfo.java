package com.brarovia.tad.tools.qml.core.model;

/**
 * Structural description of a property as declared on a component type.
 */
public interface IPropertyInfo extends IAtomInfo {

	/**
	 * @return A property name such as "myName"
	 */
	String getQMLName();

	/**
	 * Identifier of the property, as opposed to its QML display name.
	 */
	String getPropertyID();

	/**
	 * @return true for grouped properties
	 */
	boolean isGroupedProperty();

	/**
	 * @return the grouped property info or <code>null</code>
	 */
	IPropertyInfo getGroupedPropertyInfo();

	/**
	 * @return The component where this property is declared
	 */
	IBaseComponentInfo getDeclaringComponent();

	/**
	 * @return True if the value type expects values wrapped into an Array.
	 */
	boolean isArray();

	/**
	 * @return The value type of this property
	 */
	IValueType getValueType();

	/**
	 * @return TypeInfo implementation
	 */
	ITypeInfo getTypeInfo();

	/**
	 * @return true if the property can be read
	 */
	boolean isReadable();

	/**
	 * @return if the property is mutable NO, can be set only when created INIT_ONLY or writable YES
	 */
	Writable isWritable();

	/**
	 * @return true if the property cannot be overridden by subtypes
	 */
	boolean isFinal();

	/**
	 * YES allows changes at any time, INIT_ONLY only when the object is created, and NO never.
	 */
	enum Writable {
		NO, INIT_ONLY, YES
	}

}
