/*
 * Base of the resolution contexts. Each context resolves a single part of a dotted name to a
 * semantic info and adds completion proposals for its scope, using the semantics object given at
 * construction. VARIANT_CONTEXT is a shared instance that accepts any name.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

import java.util.List;

public abstract class ResolutionContext {

    protected final QMLSemantics semantics;

    protected ResolutionContext(final QMLSemantics semantics) {
        super();
        this.semantics = semantics;
    }

    /**
     * Resolve name elements.
     */
    public abstract SemanticInfo resolve(ASTName name, int partIndex);

    /**
     * Add proposals to handler during auto-completion.
     */
    public abstract void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
            boolean compound, boolean insideScript);

    /**
     * Contexts that stand for QML objects return true; the chain uses this to skip all such
     * contexts except the topmost one and the one at the bottom.
     */
    protected boolean isQMLObjectContext() {
        return false;
    }

    /**
     * A null list excludes nothing.
     */
    protected final boolean isExcluded(final List<String> excluded, final String name) {
        if (excluded != null && excluded.contains(name)) {
            return true;
        }
        return false;
    }

    // resolves every name as a variant
    static final ResolutionContext VARIANT_CONTEXT = new ResolutionContext(null) {

        @Override
        public SemanticInfo resolve(final ASTName astName, int partIndex) {
            return new QMLSemantics.Constant(astName, SemanticInfo.Kind.VARIANT, null, this);
        }

        @Override
        public void addProposals(final ASTAssistHandler handler, final SemanticAnalyzer.Filter filter,
                final String[] parts, final boolean compound, final boolean insideScript) {
            // no proposals here
        }

    };

}
