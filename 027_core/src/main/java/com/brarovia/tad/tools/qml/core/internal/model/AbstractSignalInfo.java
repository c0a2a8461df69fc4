package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;

import java.util.List;

/**
 * Base class for all signals.
 * 
 */
public abstract class AbstractSignalInfo extends AbstractInvokableInfo
		implements ISignalInfo {
	/** QML handler function name */
	private final String qmlFunctionName;
	/** Underlying CPP function */
	private final String cppFunctionName;
	/** Underlying CPP function parameters */
	private final String cppFunctionParams;
	/** Grouped property info */
	private final IPropertyInfo groupedPropInfo;

	/**
	 * Constructor
	 * 
	 * @param signalID
	 * @param displayDesc
	 * @param deprecated
	 * @param qmlName
	 * @param qmlFunctionName
	 * @param qmlFunctionParamList
	 * @param cppFunctionName
	 * @param cppFunctionParamList
	 * @param groupedPropertyInfo
	 * @param retType
	 */
	public AbstractSignalInfo(String signalID, IDisplayDesc displayDesc,
			String deprecated, String qmlName, String qmlFunctionName,
			List<String> qmlFunctionParamList, String cppFunctionName,
			String cppFunctionParamList, IPropertyInfo groupedPropertyInfo,
			String retType) {
		// Signals never have varargs.
		super(signalID, qmlName, displayDesc, deprecated, qmlFunctionParamList,
				false, retType);
		this.qmlFunctionName = qmlFunctionName;
		this.cppFunctionName = cppFunctionName;
		this.cppFunctionParams = cppFunctionParamList;
		this.groupedPropInfo = groupedPropertyInfo;
	}

	@Override
	public IAtomInfo.Kind getKind() {
		return IAtomInfo.Kind.SIGNAL_INFO;
	}

	@Override
	public String getQMLFunctionName() {
		// Falls back to the QML name when no handler name was supplied.
		return qmlFunctionName != null ? qmlFunctionName : qmlName;
	}

	@Override
	public String getCPPFunctionName() {
		return cppFunctionName;
	}

	@Override
	public String getCPPFunctionParameters() {
		return cppFunctionParams;
	}

	@Override
	public IPropertyInfo getGroupedPropertyInfo() {
		return groupedPropInfo;
	}

	@Override
	public String getSignalID() {
		return getID();
	}
}
