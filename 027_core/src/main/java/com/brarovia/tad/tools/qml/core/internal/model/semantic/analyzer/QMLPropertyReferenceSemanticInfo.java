/*
 * Annotates a name that refers to an existing property. It resolves member names after the
 * property, and supplies their completions, by delegating to a QMLTypeContext over the component
 * for the property's type. The type is taken from the property's type info or derived from its
 * value type. That component is found once in the constructor. If no component is found, resolve
 * returns null and no proposals are added.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

final class QMLPropertyReferenceSemanticInfo extends QMLSemantics.SimpleAnnotation {
    QMLPropertyReferenceSemanticInfo(QMLSemantics semantics, ASTName name, IPropertyInfo pInfo) {
        super(semantics, name, SemanticInfo.Kind.REF_PROPERTY);
        this.pInfo = pInfo;
        if (pInfo != null) {
            ITypeInfo ti = pInfo.getTypeInfo();
            this.typeInfo = (ti != null ? ti : semantics.getTypeRepository()
                    .getType(pInfo.getValueType(), pInfo.isArray()));
        } else {
            this.typeInfo = null;
        }
        // When a type is known, only the repository's atom info for it is used, and only if it is
        // a base component; the value type's first base component is consulted only when no type
        // could be derived.
        IBaseComponentInfo cInfo = null;
        if (typeInfo != null) {
            IAtomInfo aInfo = semantics.getTypeRepository().getAtomInfoOrNull(this.typeInfo);
            if (aInfo instanceof IBaseComponentInfo) {
                cInfo = (IBaseComponentInfo) aInfo;
            }
        } else if (pInfo != null) {
            IValueType vt = pInfo.getValueType();
            if (vt != null) {
                cInfo = vt.getFirstBaseComponentInfo();
            }
        }
        if (cInfo != null) {
            this.typeContext = new QMLTypeContext(semantics, cInfo, QMLCompletionProposal.DEFAULT);
        } else {
            this.typeContext = null;
        }
    }

    /**
     * With no component, nothing below the property resolves.
     */
    public SemanticInfo resolve(ASTName name, int partIndex) {
        return (typeContext != null ? typeContext.resolve(name, partIndex) : null);
    }

    /**
     * Unlike resolve, nothing is added when no type context exists.
     */
    public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
            boolean isNameOnly, boolean isInCode) {
        if (typeContext != null) {
            typeContext.addProposals(handler, filter, parts, isNameOnly, isInCode);
        }
    }

    public ITypeInfo getValueType() {
        return typeInfo;
    }

    @Override
    public IAtomInfo getModelElementInfo() {
        return pInfo;
    }

    private final IPropertyInfo pInfo;
    private final ITypeInfo typeInfo;
    /**
     * Null when the property's type maps to no base component.
     */
    private final QMLTypeContext typeContext;
}
