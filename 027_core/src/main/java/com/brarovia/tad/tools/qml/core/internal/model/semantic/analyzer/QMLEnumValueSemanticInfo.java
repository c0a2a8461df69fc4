/*
 * Leaf annotation for a single enum value: it resolves no further name parts, proposes nothing,
 * and only exposes the value's model info.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

/**
 * Semantic object for an enum value in a QML object.
 *
 */
final class QMLEnumValueSemanticInfo extends QMLSemantics.SimpleAnnotation {

	private final IEnumValueInfo eInfo;

	QMLEnumValueSemanticInfo(QMLSemantics semantics, ASTName name, IEnumValueInfo eInfo) {
		super(semantics, name, SemanticInfo.Kind.ENUM_VALUE);
		this.eInfo = eInfo;
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		// Always null, so a name cannot continue past an enum value.
		return null;
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {
	}

	@Override
	public IAtomInfo getModelElementInfo() {
		return eInfo;
	}

}
