/*
 * Describes an attached signal. The package-private constructor passes every argument unchanged to
 * AbstractSignalInfo, so this class's only behaviour of its own is getKind returning
 * ATTACHED_SIGNAL_INFO, which is what tells it apart from other signal descriptions.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractSignalInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;

import java.util.List;

public class AttachedSignalInfo extends AbstractSignalInfo {

	/**
	 * Package-private, so only classes in this semantic package can create instances; the argument
	 * order must match AbstractSignalInfo exactly.
	 */
	AttachedSignalInfo(String signalID,
						IDisplayDesc displayDesc,
						String deprecated,
						String qmlName,
						String qmlFunctionName,
						List<String> qmlFunctionParameterList,
						String cppFunctionName,
						String cppFunctionParameters,
						IPropertyInfo groupedPropertyInfo,
						String retType) {
		super(signalID, displayDesc, deprecated, qmlName, qmlFunctionName, qmlFunctionParameterList, cppFunctionName, cppFunctionParameters, groupedPropertyInfo, retType);
	}

	@Override
	public IAtomInfo.Kind getKind() {
		return IAtomInfo.Kind.ATTACHED_SIGNAL_INFO;
	}

}
