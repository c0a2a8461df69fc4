/*
 * Annotation that makes one QML object resolvable as a context. resolve and addProposals both go
 * to a QMLObjectContext, and the model element reported is that context's component info, taken
 * once at construction. isQMLObjectContext reports true, as the context itself does.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

final class QMLObjectSemanticInfo extends QMLSemantics.SimpleAnnotation {
	private final QMLObjectContext context;
	private final IBaseComponentInfo cInfo;

	QMLObjectSemanticInfo(QMLSemantics semantics, ASTQMLObject qmlObj, SemanticInfo.Kind kind) {
		// Builds a fresh context for the object and uses the object's type-name node as the
		// annotated name.
		this(semantics, qmlObj.getObjectID(), kind, new QMLObjectContext(semantics, qmlObj));
	}

	QMLObjectSemanticInfo(QMLSemantics semantics, ASTName name, SemanticInfo.Kind kind, QMLObjectContext context) {
		super(semantics, name, kind);
		this.context = context;
		// Cached here so getModelElementInfo need not ask the context each time.
		this.cInfo = context.getComponentInfo();
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		return context.resolve(name, partIndex);
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {
		// The parts array is not passed on; the context receives null instead.
		context.addProposals(handler, filter, null, isNameOnly, isInCode);
	}

	@Override
	public IAtomInfo getModelElementInfo() {
		return cInfo;
	}

	@Override
	protected boolean isQMLObjectContext() {
		return true;
	}

	@Override
	public ResolutionContext getContext() {
		return context;
	}
}
