package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;

/**
 * Function description for javascript functions defined inside the QML file
 * 
 */
public class QMLFunctionInfo extends AbstractInvokableInfo {

	/**
	 * Constructor.
	 * 
	 * @param descr
	 *            Function descriptor
	 * @param compInfo
	 *            declaring component info
	 * @param displayDesc
	 *            display description
	 */
	QMLFunctionInfo(QMLFileDescriptor.FunctionDescriptor descr, IComponentInfo compInfo,
			IDisplayDesc displayDesc) {
		// The QML name doubles as the ID, there is no deprecation text, varargs are off and the
		// return type stays null, so getRetTypeInfo always yields null for these functions.
		super(descr.getName(), displayDesc, null, descr.getParameterNames(),
				false);
		// setComponentInfo throws if called twice, so this must be the only assignment of the
		// declaring component.
		setComponentInfo(compInfo);
		// Written after super() because the base constructor leaves location unset.
		location = descr.getLink();
	}
}
