/*
 * Declares the annotation attached to a resolved QML or JavaScript name. It carries the name's
 * kind, its AST element, the context for resolving the part that follows, its value type, its
 * model element and its writability.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

/**
 * Semantic annotation for QML symbols.
 */
public interface SemanticInfo extends QMLSemantics.Annotation {
    /**
     * Kind of annotation.
     */
    public enum Kind {
        /**
         * Classifies what a name turned out to be: the REF_ kinds mark references, and the DECL
         * and PARAM kinds mark declarations.
         */
        QML_TYPE, QML_TYPE_ARRAY,
        QML_BUILT_IN_TYPE, PARAMETER,
        FUNCTION,
        ATTACHED_PROPERTY, CONTEXT_PROPERTY,
        ENUM, ENUM_VALUE,
        GROUP_PROPERTY, PROPERTY_INIT, SIGNAL_HANDLER,
        SIGNAL_EMIT, SLOT, OBJECT_NAME, PARENT,
        IMPORT, IMPORT_AS, REF_PROPERTY, // reference property value
        REF_ID, // reference object by id
        REF_OBJECT, // reference object by chain
        INVOKABLE, FCE_DECL, // definition
        FCE_PARAM, // parameter in function definition
        QML_FCE_DECL, QML_FCE_PARAM, QML_PROP_DECL, QML_PROP_TYPE, QML_SIGNAL_DECL, QML_SIGNAL_PARAM, JS_VAR_DECL, // general
                                                                                                                    // variable
                                                                                                                    // declaration
        JS_MAP_KEY,
        JS_THIS, REF_JS_VAR, // reference variable
        REF_SIGNAL_PARAM, // signal parameter reference
        EXPRESSION,
        /**
         * The kind that ResolutionContext.VARIANT_CONTEXT gives every name.
         */
        VARIANT
    }

    /**
     * May be null, as it is for type-only annotations built from an ITypeInfo.
     */
    ASTExpression getASTElement();

    Kind getKind();

    /**
     * Context asked to resolve the part after this one; it may be null.
     */
    @Override
    ResolutionContext getContext();

    ITypeInfo getValueType();

    IAtomInfo getModelElementInfo();

    IPropertyInfo.Writable getWritable();

    @Deprecated
    SemanticAnalyzer.Filter getProposalFilter();

}
