package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * The type a property declares, and the checks for what may be assigned to it.
 */
public interface IValueType {

	/**
	 * Names of the built-in simple types.
	 */
	static final String BOOL = "bool";
	static final String STRING = "string";
	static final String INT = "int";
	static final String REAL = "real";
	static final String VARIANT = "variant";

	/**
	 * The raw declared QML model type.
	 */
	String getDeclaredType();

	/**
	 * @return The declared type expanded to a list of type names
	 */
	String[] getExpandedTypes();

	/**
	 * Valid types must not be too generic such as "var" or "QObject"
	 */
	boolean isTooGenericType();

	/**
	 * Components that satisfy this type.
	 */
	List<IComponentInfo> getBaseComponentInfoList();

	List<IEnumInfo> getEnumInfoList();

	List<SimpleValueKind> getSimpleValueKindList();

	/**
	 * Maps a textual form to its simple value kind.
	 */
	SimpleValueKind getSimpleValueKind(String representation);

	/**
	 * The first entry of the base component list.
	 */
	IComponentInfo getFirstBaseComponentInfo();

	/**
	 * The returned component might be a base component of the passed in component.
	 *
	 * @param baseComponentInfo			the component to check
	 * @return							{@link IComponentInfo} instance
	 */
	IComponentInfo getFirstMatchingBaseComponentInfo(IBaseComponentInfo baseComponentInfo);

	/**
	 * Can be used to check if an assignment of the given component is allowed.
	 *
	 * @param baseComponentInfo 		the component to check
	 * @return 							<code>true</code> if assigning the component is allowed
	 */
	boolean isComponentInfoAllowed(IBaseComponentInfo baseComponentInfo);

	/**
	 * Tells whether a value of the given enum may be assigned.
	 */
	boolean isEnumInfoAllowed(IEnumInfo enumInfo);

	/**
	 * Can be used to check if a reference is allowed as value
	 */
	boolean isReferenceAllowed();

	/**
	 * @param simpleValueKind	{@link SimpleValueKind} instance, QML assignable
	 * @return					<code>true</code> if the {@link SimpleValueKind} is allowed to be assigned to the IValueType
	 */
	boolean isSimpleValueAllowed(SimpleValueKind simpleValueKind);

	/**
	 * True when this type takes only simple literal values.
	 */
	boolean isSimpleType();

}
