/*
 * Describes an attached property. The constructor passes qmlName as both the first and the fourth
 * argument of AbstractPropertyInfo, fixes writability at INIT_ONLY along with the other flags
 * shown, and leaves display text, deprecation, value type and grouping open. getKind is final and
 * always returns ATTACHED_PROPERTY_INFO.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;

public class AttachedPropertyInfo extends AbstractPropertyInfo {

	public AttachedPropertyInfo(String qmlName, IDisplayDesc displayDesc, String deprecated, IValueType valueType, boolean groupedProperty) {
		super(qmlName, displayDesc, deprecated, qmlName, false, valueType, false, IPropertyInfo.Writable.INIT_ONLY, true, groupedProperty, null);
	}

	@Override
	public final IAtomInfo.Kind getKind() {
		return IAtomInfo.Kind.ATTACHED_PROPERTY_INFO;
	}
}
