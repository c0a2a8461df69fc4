package com.brarovia.tad.tools.qml.core.model;

/**
 * Description of a signal, with both its QML-side and C++-side names.
 */
public interface ISignalInfo extends IInvokableInfo {


	/**
	 * The QML display name of the signal
	 */
	@Override
	String getQMLName();

	/**
	 * Identifier of this signal.
	 */
	String getSignalID();

	/**
	 * The qml name of the QML function abstraction for the signal. Might differ from {@link IInvokableInfo#getQMLName()}
	 */
	String getQMLFunctionName();

	/**
	 * The C++ function name, whose parameters are given by getCPPFunctionParameters.
	 */
	String getCPPFunctionName();

	/**
	 * @see #getQMLFunctionParameterList()
	 */
	String getCPPFunctionParameters();

	/**
	 * @return A property reference or <code>null</code>
	 */
	IPropertyInfo getGroupedPropertyInfo();
}
