/*
 * Resolves a name part as a QML property type, first against the basic QML types of
 * ValueTypeRegistry and then against components known by QML name. Both hits give kind
 * QML_PROP_TYPE, and only the second carries the component info; anything else gives null. It
 * offers no completion proposals.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueTypeRegistry;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

final class KnownTypesContext extends ResolutionContext {

	KnownTypesContext(QMLSemantics semantics) {
		super(semantics);
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		String id = name.getPart(partIndex);
		if (ValueTypeRegistry.isBasicQMLType(id) != null) {
			return new SimpleSemanticInfo(semantics, name, SemanticInfo.Kind.QML_PROP_TYPE, null, null);
		}
		IComponentInfo cInfo = semantics.getModelInfo().getComponentInfoOrNullForQMLName(id);
		if (cInfo != null) {
			return new SimpleSemanticInfo(semantics, name, SemanticInfo.Kind.QML_PROP_TYPE, null, cInfo);
		}
		return null;
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {
	}

}
