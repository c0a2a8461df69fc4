/*
 * Annotates an expression that names a QML object type, as used for resolution and completion.
 * Member names after the type are resolved, and completion proposals are collected, by a
 * QMLTypeContext built once in the constructor. For arrays that context is built over the
 * "#qml::Array" component. The reported element info and value type still come from the original
 * component info.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

final class QMLObjectTypeSemanticInfo extends QMLSemantics.SimpleAnnotation {
    private final IComponentInfo cInfo;
    private final ITypeInfo valueType;
    private final ResolutionContext context;

    /**
     * Use when the caller picks the semantic kind; the type is never treated as an array here.
     */
    QMLObjectTypeSemanticInfo(QMLSemantics semantics, ASTExpression expr, IComponentInfo info, SemanticInfo.Kind type) {
        this(semantics, expr, info, type, false);
    }

    /**
     * The kind is always QML_TYPE; isArray chooses between the array component and the given
     * component for member lookup.
     */
    QMLObjectTypeSemanticInfo(QMLSemantics semantics, ASTExpression expr, IComponentInfo info, boolean isArray) {
        this(semantics, expr, info, SemanticInfo.Kind.QML_TYPE, isArray);
    }

    private QMLObjectTypeSemanticInfo(QMLSemantics semantics, ASTExpression expr, IComponentInfo info, SemanticInfo.Kind type, boolean isArray) {
        super(semantics, expr, type);
        this.cInfo = info;
        // Only the local info is replaced, so resolve and addProposals see array members while
        // cInfo keeps the element component for getModelElementInfo and the value type.
        if (isArray) {
            info = semantics.getModelInfo().getComponentInfoOrNullForComponentID(
                    "#qml::Array");
        }
        this.context = new QMLTypeContext(semantics, info, QMLCompletionProposal.DEFAULT);
        // Without component info there is no value type, although the context is still created.
        if (cInfo != null) {
            this.valueType = semantics.getTypeRepository().getTypeForComponentInfo(cInfo, isArray);
        } else {
            this.valueType = null;
        }
    }

    public SemanticInfo resolve(ASTName name, int partIndex) {
        return context.resolve(name, partIndex);
    }

    public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
            boolean isNameOnly, boolean isInCode) {
        // The given parts are not forwarded; the type context receives null in their place.
        context.addProposals(handler, filter, null, isNameOnly, isInCode);
    }

    public IAtomInfo getModelElementInfo() {
        return cInfo;
    }

    public ITypeInfo getValueType() {
        return valueType;
    }
}
