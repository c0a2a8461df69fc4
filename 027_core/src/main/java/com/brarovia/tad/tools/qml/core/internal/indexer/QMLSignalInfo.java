package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractSignalInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.Utils;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;

import java.util.List;

/**
 * QML Signal description
 * 
 */
final class QMLSignalInfo extends AbstractSignalInfo {
	/** Signal declaration link */
	private IAtomInfo.ILink location;

	/**
	 * Constructs signal declared inside the QML file
	 * 
	 * @param name
	 *            Name
	 * @param params
	 *            Parameters
	 * @param cInfo
	 *            Declaring component
	 * @param displayDesc
	 *            display description
	 */
	QMLSignalInfo(String name, List<String> params, QMLComponentInfo cInfo,
			IDisplayDesc displayDesc) {
		// The QML name is the handler name derived from the signal name, and the name serves as ID
		// and QML function name, as in the static model. There are no C++ function or parameters,
		// no grouped property and no return type.
		super(name, displayDesc, null, Utils.getSignalHandlerName(name), name,
				params, null, null, null, null);
		setComponentInfo(cInfo);
		// Signals built from a bare name and parameter list have no source location.
		this.location = null;
	}

	/**
	 * Constructs signal from a signal descriptor
	 * 
	 * @param descr
	 *            Signal descriptor
	 * @param cInfo
	 *            Declaring component
	 * @param displayDesc
	 *            display description
	 */
	QMLSignalInfo(QMLFileDescriptor.SignalDescriptor descr, QMLComponentInfo cInfo,
			IDisplayDesc displayDesc) {
		// Chains to the name-based constructor, which clears location, so the link can only be set
		// after that call returns.
		this(descr.getName(), descr.getParameterNames(), cInfo, displayDesc);
		location = descr.getLink();
	}

	/**
	 * Overridden because this class keeps its own location field, separate from the one inherited
	 * from AbstractInvokableInfo.
	 */
	@Override
	public IAtomInfo.ILink getDeclaration() {
		return location;
	}
}
