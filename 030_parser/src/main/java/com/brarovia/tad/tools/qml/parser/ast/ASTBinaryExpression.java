/*
 * Represents a binary operator expression, such as a + b or x instanceof T, as an operator string
 * with two operand expressions and the operator's character position. appendChild fills operand1
 * and then operand2 in parse order, and accept, toSource and format each take operand1, the
 * operator and operand2 in that order. Start and stop positions are derived lazily from the
 * operands and fall back to the operator's own position when an operand is absent. toSource and
 * shiftRestPositions rewrite the operator position, and integrityCheck and format read it back
 * through getOperatorTokenIndex.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * Node representing a binary expression
 *
 */
public final class ASTBinaryExpression extends ASTExpression
{
    /**
     * Word operators for which appendDumpTokens writes its own token sequence.
     */
    private static final String TOKEN_IN = "in";
    private static final String TOKEN_INSTANCEOF = "instanceof";

    /**
     * the binary operator, e.g. "+", "-", "instanceof", etc...
     */
    protected final String operator;

    /**
     * first operand of the binary expression
     */
    protected ASTExpression operand1;

    /**
     * second operand to the binary expression
     */
    protected ASTExpression operand2;
    
    /**
     * Character position of the operator in the source, or -1 when unknown.
     */
    protected int operatorIndex = -1;

    /**
     * Getter for the operator
     * @return
     */
    public String getOperator()
    {
        assertReadAccess();
        return operator;
    }

    /**
     * Getter for the first operand
     * @return
     */
    public ASTExpression getOperand1()
    {
        assertReadAccess();
        return operand1;
    }

    /**
     * Getter for the second operand
     * @return
     */
    public ASTExpression getOperand2()
    {
        assertReadAccess();
        return operand2;
    }

    @Override
    public boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();

        // SKIP returns false, so this node's operands are not entered. ABORT returns true, which
        // stops the walk for the callers above.
        switch (visitor.visit(this))
        {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }

        // Each acceptErrors call gets the index left by the one before it and runs ahead of its
        // operand. A final call with null runs after both, and any negative result aborts.
        int errorIndex = 0;

        if (operand1 != null && ((errorIndex = acceptErrors(visitor, operand1, errorIndex)) < 0 || operand1.accept(visitor)))
        {
            return true;
        }

        if (operand2 != null && ((errorIndex = acceptErrors(visitor, operand2, errorIndex)) < 0 || operand2.accept(visitor)))
        {
            return true;
        }

        if (acceptErrors(visitor, null, errorIndex) < 0)
        {
            return true;
        }

        if (visitor.leave(this) == ASTVisitor.State.ABORT)
        {
            return true;
        }

        return false;
    }

    @Override
    public int getStartCharIndex()
    {
        assertReadAccess();

        if (startIndex == -1)
        {
            // Without a first operand, the expression is taken to start at the operator itself.
            if (operand1 != null)
            {
                startIndex = operand1.getStartCharIndex();
            }
            else
            {
                startIndex = getOperatorTokenIndex();
            }
        }

        return startIndex;
    }

    @Override
    public int getStopCharIndex()
    {
        assertReadAccess();

        if (stopIndex == -1)
        {
            if (operand2 != null)
            {
                stopIndex = operand2.getStopCharIndex();
            }
            else
            {
                // Without a second operand, the stop is the end of the operator. For example,
                // instanceof at position 10 gives 10 + 10 = 20. An unknown operator position stays
                // -1 and gets no length added.
                stopIndex = getOperatorTokenIndex();

                if (stopIndex != -1)
                {
                    stopIndex += operator.length();
                }
            }
        }

        return stopIndex;
    }

    @Override
    public ASTBinaryExpression duplicate()
    {
        return new ASTBinaryExpression(this);
    }
    
    ASTBinaryExpression(IQMLParserContext context, Token token)
    {
        super(context, token.getType());
        operator = token.getText();
        operatorIndex = getIndexFromToken(token, -1);
    }

    /**
     * Deep copy: each operand that is present is duplicated and re-parented to the copy, so the
     * original and the copy share no operand nodes.
     */
    private ASTBinaryExpression(ASTBinaryExpression expr)
    {
        super(expr);
        this.operator = expr.operator;

        if (expr.operand1 != null)
        {
            operand1 = expr.operand1.duplicate();
            operand1.setParent(this);
        }

        if (expr.operand2 != null)
        {
            operand2 = expr.operand2.duplicate();
            operand2.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object obj)
    {
        ASTExpression child = processExpressionChild(obj, this);

        // For a - b, the first child becomes operand1 and the second becomes operand2. A third
        // child is reported by throwing the result of reportExtraChild.
        if (operand1 == null)
        {
            operand1 = child;
        }
        else if (operand2 == null)
        {
            operand2 = child;
        }
        else
        {
            throw reportExtraChild(obj);
        }

        return child;
    }

    @Override
    String getValueAsString()
    {
        return operator;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens)
    {
        // Only in and instanceof get their own dump handling. For any other operator nothing is
        // added and false is returned.
        if (!TOKEN_IN.equals(operator) && !TOKEN_INSTANCEOF.equals(operator))
        {
            return false;
        }

        // The operator word is added after operand1 has been visited and before operand2, which
        // keeps source order.
        if (operand1 != null)
        {
            operand1.accept(visitor);
        }
        tokens.add(operator);
        if (operand2 != null)
        {
            operand2.accept(visitor);
        }

        return true;
    }

    @Override
    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);
        check(operator);

        // Operands are required only in strict mode, while the operator text is always checked.
        if (isStrict)
        {
            check(operand1);
            check(operand2);
        }

        checkToken(getOperatorTokenIndex(), operator, isStrict);
    }
    
    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb)
    {
        startToSource(ctx, sb);

        operand1.toSource(ctx, sb);

        // Spaces are written on both sides, so word operators such as in and instanceof stay apart
        // from their operands. The value returned by append records where the operator now starts.
        sb.append(" ");
        sb.appendComments(this, operatorIndex);
        operatorIndex = sb.append(operator);
        sb.append(" ");

        if (operand2 != null)
        {
            operand2.toSource(ctx, sb);
        }

        // The stop position is read from the builder's trimmed index after the second operand has
        // been written.
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected boolean matches(ASTElement element)
    {
        // Two binary expressions match only when their operator text is equal; the operands are
        // not compared.
        if (element instanceof ASTBinaryExpression)
        {
            ASTBinaryExpression old = (ASTBinaryExpression)element;
            return ASTUtils.equals(operator, old.operator);
        }

        return false;
    }

    @Override
    protected void merge(ASTElement element)
    {
        // An element that does not match is merged as null. A matching one pairs operand1 with
        // operand1 and operand2 with operand2.
        ASTBinaryExpression old = matches(element) ? (ASTBinaryExpression)element : null;
        mergeIdentity(old);

        ASTUtils.mergeElement(operand1, old != null ? old.getOperand1() : null);
        ASTUtils.mergeElement(operand2, old != null ? old.getOperand2() : null);
    }
    
    @Override
    protected void shiftRestPositions(IShiftContext sc)
    {
        // Moves the stored operator position through the shift context, so that integrityCheck and
        // format see its new place.
        operatorIndex = sc.resolveStartIndex(getOperatorTokenIndex(), null);
    }
    
    @Override
    protected void format(IFormatterContext fc)
    {
        ASTExpression operand1 = getOperand1();
        ASTExpression operand2 = getOperand2();
        int opIndex = getOperatorTokenIndex();
        String operator = getOperator();

        // Format the first operand, then put one space on each side of the operator, then format
        // the second operand. So a+b becomes a + b.
        fc.resolve(operand1);
        fc.resolve(operand1, opIndex, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(opIndex, operator, operand2, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(operand2);
    }

    protected final int getOperatorTokenIndex()
    {
        // Any negative stored value is reported as -1.
        return (operatorIndex < 0 ? -1 : operatorIndex);
    }
}
