package com.brarovia.tad.tools.qml.core.model;

public interface ITypeInfoRegistry {

	/**
	 * DIRECT is an exact match, INDIRECT an accepted conversion, and NONE no match.
	 */
	public static enum TypeMatch {
		DIRECT,
		INDIRECT,
		NONE,
	}

	/**
	 * Return a domain specific ITypeInfo.
	 *
	 * @return null iff the valueType is not known (i.e. the component for a component based valueType doesnt
	 * 			exist in the modelinfo)
	 */
	@Deprecated
	ITypeInfo getType(IValueType valueType, boolean isArray);

	/**
	 * The same type expressed in another domain, such as QML, JavaScript or C++.
	 */
	ITypeInfo getTypeForDomain(ITypeInfo type, ITypeInfo.Domain domain);

	/**
	 * Converts between an array type and its item type.
	 */
	ITypeInfo getArrayType(ITypeInfo type);
	ITypeInfo getArrayItemType(ITypeInfo type);

	/**
	 *
	 * @param from ITypeInfo, must not be null
	 * @param to ITypeInfo, must not be null
	 * @param allowIndirect true allows indirect matches
	 * @return {@link TypeMatch} instance
	 */
	TypeMatch getTypeMatch(ITypeInfo from, ITypeInfo to, boolean allowIndirect);

	/**
	 * Type info for the QML url type.
	 */
	ITypeInfo getQMLURL();

	/**
	 * Return type info for a componentinfo
	 *
	 * @param allowDerived		if true it is acceptable to answer with a base type (e.g. Item), if there is no derive type info available
	 * @return {@link ITypeInfo} or null if unavailable
	 */
	ITypeInfo getTypeForComponentInfo(IBaseComponentInfo base,boolean allowDerived);

}
