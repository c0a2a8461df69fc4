/*
 * Describes a signal of a component type, with its ID, QML and C++ handler function names,
 * parameters, return type and an optional grouped property. All of these are stored by
 * AbstractSignalInfo, and the text form is just the signal ID.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractSignalInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;

import java.util.List;

/**
 * The implementation of {@link AbstractSignalInfo}.
 *
 */
public final class SignalInfo extends AbstractSignalInfo {

	/**
	 * Package-private, and every argument is passed unchanged to the superclass.
	 */
	SignalInfo(final String signalID, final IDisplayDesc displayDesc, final String deprecated, final String qmlName, final String qmlFunctionName, final List<String> qmlFunctionParameterList, final String cppFunctionName, final String cppFunctionParameters, final IPropertyInfo groupedPropertyInfo, final String retType) {
		super(signalID, displayDesc, deprecated, qmlName, qmlFunctionName, qmlFunctionParameterList, cppFunctionName, cppFunctionParameters, groupedPropertyInfo, retType);
	}

	/**
	 * Using the bare signal ID as the text form means two infos with the same ID print the same.
	 */
	@Override
	public String toString() {
		return getSignalID();
	}

}
