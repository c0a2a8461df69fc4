/*
 * Type descriptor for enumeration-typed values, built from a kind, a type ID, an enum info and an
 * array flag. It returns null for both its component info and its variant types.
 */
package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

final class EnumTypeInfo extends AbstractTypeInfo {

	private final IEnumInfo enumInfo;

	EnumTypeInfo(Kind kind, String typeID, IEnumInfo enumInfo, boolean isArray) {
		super(kind, typeID, isArray);
		this.enumInfo = enumInfo;
	}

	@Override
	public IBaseComponentInfo getComponentInfo() {
		return null;
	}

	@Override
	public IEnumInfo getEnumInfo() {
		return enumInfo;
	}

	@Override
	public List<ITypeInfo> getVariantTypes() {
		return null;
	}

	@Override
	protected String constructTypeName(boolean isDisplayName) {
		return constructTypeName(kind, isArray, enumInfo, null, isDisplayName);
	}

	@Override
	public boolean isEquivalentTo(ITypeInfo typeInfo) {
		if (typeInfo instanceof EnumTypeInfo) {
			EnumTypeInfo eInfo = (EnumTypeInfo) typeInfo;
			// Two descriptors match when they hold the same enum info object, which also covers
			// both being null, or when both infos are non-null with equal enum IDs. Kind and array
			// flag are not compared.
			if (enumInfo == eInfo.enumInfo) {
				return true;
			}
			if (enumInfo != null && eInfo.enumInfo != null && enumInfo.getEnumID().equals(eInfo.enumInfo.getEnumID())) {
				return true;
			}
		}
		return false;
	}

}
