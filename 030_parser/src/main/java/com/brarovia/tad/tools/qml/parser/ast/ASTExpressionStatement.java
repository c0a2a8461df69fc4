/*
 * Wraps exactly one expression as a statement, such as a call or an assignment. The constructor
 * converts the parser's child into an ASTExpression and takes its character range. After that,
 * `appendChild` rejects every further child. Visiting, source output, formatting and merging all
 * delegate to that single expression. `getCondClue` tells whether an offset lies after an
 * assignment operator.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * This class represents a simple statement consisting of an expression only in
 * the QMLParser grammar. This is, for instance, a method invocation or an
 * assignment statement.
 *
 */
public final class ASTExpressionStatement extends ASTStatement {

    /**
     * Set once: never null when built from the parser, because `processExpressionChild` throws on
     * null, and null only when copied from a statement that held null.
     */
    private final ASTExpression expression;

    public ASTExpression getExpression() {
        assertReadAccess();
        return expression;
    }

    @Override
    public final boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        // Running error state from `acceptErrors`, threaded from the child call into the final
        // call with null; a negative result aborts.
        int isChildError = 0;
        // Returning true means the whole traversal aborts, whether `acceptErrors` goes negative or
        // the expression's own visit aborts.
        if (expression != null && ((isChildError = acceptErrors(visitor, expression, isChildError)) < 0 || expression.accept(visitor))) {
            return true;
        }
        if (acceptErrors(visitor, null, isChildError) < 0) {
            return true;
        }
        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }

    @Override
    public ASTExpressionStatement duplicate() {
        return new ASTExpressionStatement(this);
    }

    ASTExpressionStatement(IQMLParserContext ctx, Object object) {
        super(ctx, 56);

        // Tokens become `ASTString` or `ASTSimpleName` and statements are wrapped; the result is
        // post-processed and parented to this statement.
        expression = ASTExpression.processExpressionChild(object, this);
        // The statement covers exactly the character range of its expression.
        setStartCharIndex(expression.getStartCharIndex());
        setStopCharIndex(expression.getStopCharIndex());
    }

    private ASTExpressionStatement(ASTExpressionStatement matrix) {
        super(matrix);

        if (matrix.expression != null) {
            expression = matrix.expression.duplicate();
            expression.setParent(this);
        } else {
            expression = null;
        }
    }

    @Override
    ASTElement appendChild(Object pChild) {
        throw new IllegalStateException("Only one expression is allowed: " + toString());
    }

    @Override
    protected void integrityCheck(boolean includeSources) {
        super.integrityCheck(includeSources);
        check(expression);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);
        expression.toSource(ctx, sb);
        // The stop index is taken from the builder after the expression is written, so it reflects
        // the newly generated text.
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
	protected boolean isSemicolonAllowed() { return true; }

    @Override
    protected boolean matches(ASTElement element) {
        return element instanceof ASTExpressionStatement;
    }

    @Override
    protected void merge(ASTElement element) {
        // Any element that is not an `ASTExpressionStatement` gives null, so both merges proceed
        // with no counterpart.
        ASTExpressionStatement old = matches(element) ? (ASTExpressionStatement) element : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(expression, old != null ? old.getExpression() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        fc.resolve(getExpression());
    }

    @Override
    public int getCondClue(int off) {
        // for assignments, tells whether the offset lies behind the operator
        if (expression instanceof ASTAssignment) {
            // Strictly greater: with `operatorIndex` 4, an offset of 5 gives 1 and an offset of 4
            // gives -1; expressions other than assignments give 0.
            return off > ((ASTAssignment) expression).operatorIndex ? 1 : -1;
        }

        return 0;
    }
}
