/*
 * Represents an enum reached through a name and resolves or proposes its values. Both entry points
 * go through visit, where a resolved value becomes a QMLEnumValueSemanticInfo. The enum's own
 * model info is what the annotation exposes.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

/**
 * Semantic object for an enum in a QML object.
 *
 */
final class QMLEnumSemanticInfo extends QMLSemantics.SimpleAnnotation {

	/**
	 * Model info whose value list is searched; it is also returned as the model element.
	 */
	private final IEnumInfo enumInfo;

	QMLEnumSemanticInfo(QMLSemantics semantics, ASTName name, IEnumInfo enumInfo) {
		super(semantics, name, SemanticInfo.Kind.ENUM);
		this.enumInfo = enumInfo;
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		// Resolve mode: a null handler makes visit compare the part with each value and return the
		// first equal one. isNameOnly and isInCode do not affect the result.
		return visit(name, partIndex, null, false, false);
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {
		visit(null, 0, handler, isNameOnly, isInCode);
	}

	/**
	 * Proposes the enum values when a handler is given, otherwise resolves the
	 * named value.
	 */
	private SemanticInfo visit(ASTName name, int partIndex, ASTAssistHandler handler, boolean isNameOnly, boolean isInCode) {
		String id = name != null ? name.getPart(partIndex) : null;
		for (IEnumValueInfo vinfo : enumInfo.getEnumValueInfoList()) {
			String value = vinfo.getEnumValue();
			if (handler != null) {
				// Each value is proposed by its plain enum value text, with enum relevance and the
				// value's own info provider.
				handler.insertAsWord(value, null, null, handler.getKeywordImage(),
						QMLCompletionProposal.Relevance.ENUM, QMLCompletionProposal.getInfoProvider(vinfo));
			} else if (id.equals(value)) {
				return new QMLEnumValueSemanticInfo(semantics, name, vinfo);
			}
		}
		return null;
	}

	@Override
	public IAtomInfo getModelElementInfo() {
		return enumInfo;
	}

}
