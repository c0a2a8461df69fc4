/*
 * Abstract type description tagged with a QML, JavaScript or C++ domain. Public queries classify
 * the type and test equivalence, while the protected accessors expose kind, id, component, enum
 * and variant members only to subclasses and same-package code.
 */
package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

public abstract class ITypeInfo {


	public enum Domain {
		QML,
		JAVASCRIPT,
		CPP
	}

	public abstract Domain getDomain();

	public abstract String getDisplayName();
	public abstract boolean isArray();
	public abstract boolean isUnknown();
	public abstract boolean isError();
	public abstract boolean isVariant();
	public abstract boolean isNumber();
	public abstract boolean isString();
	public abstract boolean isBoolean();
	public abstract boolean isQMLObject();

	public abstract boolean isEquivalentTo(ITypeInfo other);

	/**
	 * Protected, so instances come only from subclasses.
	 */
	protected ITypeInfo() {
	}

	protected abstract Kind getKind();

	protected abstract String getTypeID();

	protected abstract IBaseComponentInfo getComponentInfo();

	protected abstract IEnumInfo getEnumInfo();

	protected abstract List<ITypeInfo> getVariantTypes();


}
