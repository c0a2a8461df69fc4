/*
 * Describes a single property of a component type and reports its kind as PROPERTY_INFO. All
 * descriptive data, such as ID, QML name, array flag, value type, access rules and grouping, is
 * held and exposed by AbstractPropertyInfo.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;

/**
 * The implementation of {@link IPropertyInfo}.
 *
 */
public final class PropertyInfo extends AbstractPropertyInfo {

	/**
	 * Package-private, so instances are created only from within this package, and every argument
	 * is handed unchanged to the superclass.
	 */
	PropertyInfo(final String propertyID, final IDisplayDesc displayDesc, final String deprecated, final String qmlName, final boolean isArray, final IValueType valueType, final boolean readable, final IPropertyInfo.Writable writable, final boolean isFinal, final boolean isGroupedProperty, final IPropertyInfo groupedPropertyInfo) {
		super(propertyID, displayDesc, deprecated, qmlName, isArray, valueType, readable, writable, isFinal, isGroupedProperty, groupedPropertyInfo);
	}

	@Override
	public final IAtomInfo.Kind getKind() {
		return IAtomInfo.Kind.PROPERTY_INFO;
	}

}
