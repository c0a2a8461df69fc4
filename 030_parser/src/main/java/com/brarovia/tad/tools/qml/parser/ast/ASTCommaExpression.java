package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * An object of ASTCommaExpression represents a sequence of arguments or a sequence of variable declarations.<br>
 * Mind the fact, that for CommaExpressions the children are ASTExpressions, this has some implications for multiple
 * assignment as in<br>
 * <pre>
 * <code>
 * a = 1, b = 2
 * </code>
 * </pre>
 * which results in the sequence <code>a = 1</code> and <code>b = 2</code>.
 */
public final class ASTCommaExpression extends ASTExpression {
    public static final String TOKEN_COMMA = ",";
    public static final char CHAR_COMMA = ',';
    private final ReadIterable<ASTExpression> expressions;

    /**
     * @return A list of the expressions forming the comma separated sequence.
     */
    public ReadIterable<ASTExpression> getExpressions() {
        assertReadAccess();
        return expressions;
    }

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
        case CONTINUE:
            int errorIndex = 0;
            for (ASTExpression exp : expressions) {
                if ((errorIndex = acceptErrors(visitor, exp, errorIndex)) < 0)
                    { return true; }
                if (exp.accept(visitor))
                    { return true; }
            }
            if (acceptErrors(visitor, null, errorIndex) < 0) {
                return true;
            }
            if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                return true;
            }
            break;
        case SKIP:
            break;
        case ABORT:
            return true;
        }
        return false;
    }

    @Override
    public ASTCommaExpression duplicate() {
        return new ASTCommaExpression(this);
    }

    ASTCommaExpression(IQMLParserContext context) {
        // Type 95 is fixed for every comma expression.
        super(context, 95);
        // ',' is the separator used on output and by comments deciding BEFORE_ or AFTER_SEPARATOR.
        expressions = new ReadIterable<ASTExpression>(',', context, 8);
    }

    private ASTCommaExpression(ASTCommaExpression s) {
        super(s);
        expressions = s.expressions.duplicate(this);
    }

    @Override
    ASTElement appendChild(Object c) {
        ASTExpression expr;
        // Every child, including an assignment like a = 1, becomes one element of the sequence; no
        // child is ever rejected.
        expressions.implAdd(expr = ASTExpression.processExpressionChild(c, this));
        return expr;
    }

    @Override
    protected void integrityCheck(boolean checkSubElements) {
        super.integrityCheck(checkSubElements);
        check(expressions);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);
        // Empty for the first expression so no leading comma appears; e.g. three items print as
        // a,b,c.
        String sep = "";
        for (ASTExpression exp : expressions) {
            // Comments tied to an expression as BEFORE_SEPARATOR are written before the comma that
            // precedes it.
            sb.appendComments(exp, ASTComment.Position.BEFORE_SEPARATOR);
            sb.append(sep);
            exp.toSource(ctx, sb);
            sep = TOKEN_COMMA;
        }
        sb.appendRemainingComments(this);
        stopIndex = sb.getIndex();
    }

    @Override
    protected final boolean matches(ASTElement o) {
        // Any two comma expressions match; element-level matching is left to ReadIterable.merge.
        return (o instanceof ASTCommaExpression);
    }

    @Override
    protected final char getSeparator() {
        // Returning a non-zero separator makes child comments compute their position relative to
        // ','.
        return ASTCommaExpression.CHAR_COMMA;
    }

    @Override
    protected final void merge(ASTElement o) {
        ASTCommaExpression old = matches(o) ? (ASTCommaExpression)o : null;
        mergeIdentity(old);
        ReadIterable.merge(expressions, old != null ? old.getExpressions() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        // nothing to do here
    }
}
