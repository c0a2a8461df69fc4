/*
 * Wraps a bare type, optionally with a kind, model element and context, as a semantic annotation
 * with no AST element behind it. It answers part queries as a one-part list containing itself,
 * reports writability YES and has no proposal filter.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

final class TypeInfoAnnotation implements QMLSemantics.Annotation, SemanticInfo {

    private final IAtomInfo aInfo;
    private final SemanticInfo.Kind kind;
    private final ITypeInfo type;
    private final ResolutionContext ctx;

    /**
     * A type alone is treated as an expression with neither a model element nor a context.
     */
    public TypeInfoAnnotation(final ITypeInfo type) {
        this(SemanticInfo.Kind.EXPRESSION, null, null, type);
    }

    public TypeInfoAnnotation(final SemanticInfo.Kind kind, final IAtomInfo aInfo, final ResolutionContext ctx,
            final ITypeInfo type) {
        super();
        this.kind = kind;
        this.aInfo = aInfo;
        this.ctx = ctx;
        this.type = type;
    }

    @Override
    public int getErrorStartCharIndex() {
        // Returns -1 rather than a character index.
        return -1;
    }

    @Override
    public int getPartNum() {
        return 1;
    }

    @Override
    public SemanticInfo getPart(final int index) {
        // Only index 0 exists, matching getPartNum of 1; any other index throws.
        if (index == 0) {
            return this;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public SemanticInfo getLastPart() {
        return this; // support as expression for now
    }

    @Override
    public ASTExpression getASTElement() {
        return null;
    }

    @Override
    public SemanticInfo.Kind getKind() {
        return this.kind;
    }

    @Override
    public ITypeInfo getValueType() {
        return this.type;
    }

    @Override
    public IAtomInfo getModelElementInfo() {
        return this.aInfo;
    }

    @Override
    public IPropertyInfo.Writable getWritable() {
        // Reported as writable whatever the wrapped type is.
        return IPropertyInfo.Writable.YES;
    }

    @Override
    public SemanticAnalyzer.Filter getProposalFilter() {
        return null;
    }

    @Override
    public ResolutionContext getContext() {
        return this.ctx;
    }

    @Override
    public String toString() {
        // Prints only the kind, e.g. EXPRESSION for the single-argument constructor.
        return this.kind.toString();
    }

}
