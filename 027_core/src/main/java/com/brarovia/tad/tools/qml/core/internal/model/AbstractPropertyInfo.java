package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;

/**
 * Basic implementation of a property info.
 * 
 */
public abstract class AbstractPropertyInfo implements IPropertyInfo {

	private final String propertyID;
	private final IDisplayDesc displayDesc;
	private final String deprecated;
	private final String qmlName;
	private final boolean isArray;
	private final IValueType valueType;
	private final boolean readable;
	private final IPropertyInfo.Writable writable;
	private final boolean isFinal;
	private final boolean isGroupedProperty;
	private final IPropertyInfo groupedPropertyInfo;
	/**
	 * The only mutable field; it is filled once through setComponentInfo after construction.
	 */
	private IComponentInfo compInfo;

	/**
	 * Constructor.
	 * 
	 * @param propertyID
	 *            Property ID
	 * @param displayDesc
	 *            the display description
	 * @param deprecated
	 *            the deprecation message, or null, if not deprecated
	 * @param qmlName
	 *            QML name
	 * @param isArray
	 *            True if the property is an instance of the special Array type
	 * @param valueType
	 *            Resolved type, if applicable, <code>null</code> otherwise
	 * @param readable
	 *            True if property is readable
	 * @param writable
	 *            Whether the property is writable
	 * @param isFinal
	 * @param isGroupedProperty
	 *            True if property is grouped property and false otherwise
	 * @param groupedPropertyInfo
	 */
	public AbstractPropertyInfo(String propertyID, IDisplayDesc displayDesc,
			String deprecated, String qmlName, boolean isArray,
			IValueType valueType, boolean readable, IPropertyInfo.Writable writable,
			boolean isFinal, boolean isGroupedProperty,
			IPropertyInfo groupedPropertyInfo) {
		this.propertyID = propertyID;
		this.displayDesc = displayDesc;
		this.deprecated = deprecated;
		this.qmlName = qmlName;
		this.isArray = isArray;
		this.valueType = valueType;
		this.readable = readable;
		this.writable = writable;
		this.isFinal = isFinal;
		this.isGroupedProperty = isGroupedProperty;
		this.groupedPropertyInfo = groupedPropertyInfo;
	}

	@Override
	public String getPropertyID() {
		return propertyID;
	}

	@Override
	public IDisplayDesc getDisplayDesc() {
		return displayDesc;
	}

	@Override
	public String getDeprecatedDescription() {
		return deprecated;
	}

	@Override
	public String getQMLName() {
		return qmlName;
	}

	@Override
	public boolean isArray() {
		return isArray;
	}

	@Override
	public IValueType getValueType() {
		return valueType;
	}

	/**
	 * Type info is never provided by this base class, whatever the value type.
	 */
	@Override
	public ITypeInfo getTypeInfo() {
		return null;
	}

	@Override
	public boolean isReadable() {
		return readable;
	}

	@Override
	public IPropertyInfo.Writable isWritable() {
		return writable;
	}

	@Override
	public boolean isFinal() {
		return isFinal;
	}

	@Override
	public boolean isGroupedProperty() {
		return isGroupedProperty;
	}

	@Override
	public IPropertyInfo getGroupedPropertyInfo() {
		return groupedPropertyInfo;
	}

	@Override
	public String toString() {
		return propertyID;
	}

	@Override
	public IComponentInfo getDeclaringComponent() {
		return compInfo;
	}

	/**
	 * Write-once: a second call throws. A null argument leaves the field open to a later call.
	 */
	public final void setComponentInfo(IComponentInfo compInfo) {
		if (this.compInfo != null) {
			throw QMLCorePlugin.error("Component info already set"); //$NON-NLS-1$
		}
		this.compInfo = compInfo;
	}

	/**
	 * This base class has no source location.
	 */
	@Override
	public IAtomInfo.ILink getDeclaration() {
		return null;
	}

}
