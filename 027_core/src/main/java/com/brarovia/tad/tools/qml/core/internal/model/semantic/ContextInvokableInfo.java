/*
 * Builds an invokable info from another one by reading each of its descriptive values once; the
 * source object is not kept afterwards. The result reports the context-invokable kind.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;

public class ContextInvokableInfo extends AbstractInvokableInfo {

	ContextInvokableInfo(IInvokableInfo invkInfo) {
		super(invkInfo.getID(), invkInfo.getQMLName(), invkInfo.getDisplayDesc(), invkInfo.getDeprecatedDescription(),
				invkInfo.getQMLFunctionParameterList(), invkInfo.hasVarArgs(), invkInfo.getReturnType());
	}

	@Override
	public IAtomInfo.Kind getKind() {
		return IAtomInfo.Kind.CONTEXT_INVOKABLE_INFO;
	}
}
