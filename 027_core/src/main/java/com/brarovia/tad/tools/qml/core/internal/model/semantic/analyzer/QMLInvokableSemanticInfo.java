/*
 * Annotation for a name that denotes an invokable model element. It resolves no members and offers
 * no proposals. Its value type is the return type of the element when that element is an
 * IInvokableInfo, looked up through the semantics' model info, and null otherwise.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

final class QMLInvokableSemanticInfo extends QMLSemantics.SimpleAnnotation {
	private final IAtomInfo elemInfo;

	QMLInvokableSemanticInfo(QMLSemantics semantics, ASTName name, IAtomInfo elemInfo) {
		super(semantics, name, SemanticInfo.Kind.INVOKABLE);
		this.elemInfo = elemInfo;
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		// Names that follow an invokable are never resolved through this annotation.
		return null;
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {
	}

	@Override
	public IAtomInfo getModelElementInfo() {
		return elemInfo;
	}

	@Override
	public ITypeInfo getValueType() {
		// Other atom kinds have no return type, so they yield null.
		if (elemInfo instanceof IInvokableInfo) {
			return ((IInvokableInfo)elemInfo).getRetTypeInfo(semantics.getModelInfo());
		} else {
			return null;
		}
	}
}
