/*
 * Gives a signal handler's name scope: the names of the signal's parameters, either offered as
 * completion words or matched to resolve a reference. Both operations share the visit method. It
 * runs in proposal mode when a handler is given and in resolution mode when a name is given.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

public final class QMLSignalInitSemanticInfo extends QMLSemantics.SimpleAnnotation {
	private final ISignalInfo sInfo;
	
	QMLSignalInitSemanticInfo(QMLSemantics semantics, ASTName name, ISignalInfo sInfo) {
		super(semantics, name, SemanticInfo.Kind.SIGNAL_HANDLER);
		this.sInfo = sInfo;
	}
	
	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		// Only the first part of a name can match a parameter; other part indices give null.
		return visit(name, partIndex, null, false, false);
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {
		visit(null, 0, handler, isNameOnly, isInCode);
	}
	
	private SemanticInfo visit(ASTName name, int partIndex,
			ASTAssistHandler handler, boolean isNameOnly, boolean isInCode) {
		String id = (name != null) ? name.getPart(0) : null;
		// proposals are collected without a name; resolution needs one
		if (sInfo != null && partIndex == 0 && (handler != null || id != null)) {
			// Each parameter string is taken as "type name", with the type removed at the first
			// space, so "int x" gives "x"; a string with no space is used as a whole.
			for(String tparam: sInfo.getQMLFunctionParameterList()) {
				int idx = tparam.trim().indexOf(' ');
				String param = (idx > 0) ? tparam.substring(idx+1) : tparam;
				if (handler != null) {
					handler.insertAsWord(param, null, null,
							handler.getKeywordImage(), QMLCompletionProposal.Relevance.FCE_PARAM, null);				
				}
				else if (id.equals(param)) {
					// A match gives a constant carrying the signal info, so the reference can lead
					// back to the signal.
					return new QMLSemantics.Constant(name, SemanticInfo.Kind.REF_SIGNAL_PARAM, sInfo);
				}
			}
		}
		return null;
	}

	@Override
	public IAtomInfo getModelElementInfo() {
		return sInfo;
	}
}
