/*
 * Combines several resolution contexts into one by keeping them on a stack. Resolution walks from
 * the top of the stack down and stops at the first context that returns a non-null result, while
 * proposals are gathered from every context. The stack is changed directly through push and pop,
 * and peek and pop on an empty chain throw as java.util.Stack does.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

import java.util.Stack;

/**
 * Stack of resolution contexts, initially filled with the contexts given to the constructor.
 */
public class ResolutionContextChain extends ResolutionContext {

    private final Stack<ResolutionContext> contexts = new Stack<ResolutionContext>();

    /**
     * Contexts are pushed in argument order, so the last argument ends up on top and is searched
     * first.
     */
    public ResolutionContextChain(final QMLSemantics semantics, final ResolutionContext... ctxs) {
        super(semantics);
        for (final ResolutionContext ctx : ctxs) {
            this.contexts.push(ctx);
        }
    }

    public boolean isEmpty() {
        return this.contexts.isEmpty();
    }

    public ResolutionContext peek() {
        return this.contexts.peek();
    }

    public void push(final ResolutionContext ctx) {
        this.contexts.push(ctx);
    }

    public ResolutionContext pop() {
        return this.contexts.pop();
    }

    public int size() {
        return this.contexts.size();
    }

    public ResolutionContext get(final int index) {
        return this.contexts.get(index);
    }

    @Override
    public SemanticInfo resolve(final ASTName astName, int partIndex) {
        SemanticInfo si = null;
        // With object contexts at indices 0, 1 and 3 and a plain one at 2, the walk uses 3 as the
        // first object context, uses 2 as a normal one, skips 1, and uses 0 because it is the
        // bottom.
        boolean isFirstObjectContext = true;
        // searched from the top of the stack; of the QML object contexts only the topmost one
        // and the bottom one are used
        for (int i = this.contexts.size() - 1; i >= 0; --i) {
            final ResolutionContext ctx = this.contexts.get(i);
            if (ctx.isQMLObjectContext()) {
                if (isFirstObjectContext || i == 0) {
                    isFirstObjectContext = false;
                } else {
                    continue; // skip further object contexts
                }
            }
            if ((si = ctx.resolve(astName, partIndex)) != null) {
                break;
            }
        }
        return si;
    }

    @Override
    public void addProposals(final ASTAssistHandler handler, final SemanticAnalyzer.Filter filter,
            final String[] parts, final boolean compound, final boolean insideScript) {
        // Stack iteration runs from bottom to top, and unlike resolve no object context is
        // skipped.
        for (final ResolutionContext ctx : this.contexts) {
            ctx.addProposals(handler, filter, parts, compound, insideScript);
        }
    }

}
