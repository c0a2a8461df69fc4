package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * A signal or a slot that is invokable
 *
 * @see ISignalInfo
 * @see ISlotInfo
 */
public interface IInvokableInfo extends IAtomInfo {


	/**
	 * The QML display name of the signal or slot.
	 */
	String getQMLName();

	/**
	 * @return A uniqueID
	 */
	String getID();

	/**
	 * @return A list of parameter types
	 */
	List<String> getQMLFunctionParameterList();

	/**
	 * @return return type such as "int" or "var" or empty string
	 */
	String getReturnType();

	/**
	 * @return Return true if this is a var arg invokable
	 */
	boolean hasVarArgs();

	/**
	 * @return The QML type that declares that signal or slot
	 */
	IBaseComponentInfo getDeclaringComponent();

	/**
	 * The return type resolved against the given model info.
	 */
	ITypeInfo getRetTypeInfo(IModelInfo modelInfo);

}
