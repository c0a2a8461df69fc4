/*
 * Base annotation that ties a name to a kind, an optional component model element and a resolution
 * context. Any further resolution or proposal request is handed to that context. The value type is
 * computed once at construction, from the component info through the semantics type repository.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

class SimpleSemanticInfo extends QMLSemantics.SimpleAnnotation {

    protected final ResolutionContext context;
    protected final IAtomInfo elemInfo;
    protected final ITypeInfo valueType;

    /**
     * Used when only a kind and a context are known; the model element and value type stay null.
     */
    SimpleSemanticInfo(final QMLSemantics semantics, final ASTName name, final SemanticInfo.Kind kind,
            final ResolutionContext ctx) {
        super(semantics, name, kind);
        this.context = ctx;
        this.elemInfo = null;
        this.valueType = null;
    }

    SimpleSemanticInfo(final QMLSemantics semantics, final ASTName name, final SemanticInfo.Kind kind,
            final ResolutionContext context, final IBaseComponentInfo cInfo) {
        super(semantics, name, kind);
        this.context = context;
        this.elemInfo = cInfo;
        // A null component gives a null value type without consulting the repository.
        this.valueType = cInfo != null ? semantics.getTypeRepository().getTypeForComponentInfo(cInfo, false) : null;
    }

    @Override
    public SemanticInfo resolve(final ASTName name, final int partIndex) {
        // A null context ends the chain, so the following part resolves to null.
        return this.context != null ? this.context.resolve(name, partIndex) : null;
    }

    @Override
    public void addProposals(final ASTAssistHandler handler, final SemanticAnalyzer.Filter filter,
            final String[] parts, final boolean compound, final boolean insideScript) {
        // Without a context nothing is proposed.
        if (this.context != null) {
            this.context.addProposals(handler, filter, parts, compound, insideScript);
        }
    }

    @Override
    public ITypeInfo getValueType() {
        return this.valueType;
    }

    @Override
    public IAtomInfo getModelElementInfo() {
        return this.elemInfo;
    }

}
