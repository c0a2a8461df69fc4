/*
 * Represents an assignment such as a = b as an expression node that holds an operator string, a
 * left and a right operand expression, and the operator's character position. The parser builds it
 * through the package-private constructor and then appendChild, which fills the left side first
 * and the right side second. Visiting, source generation and formatting all take the left operand,
 * the operator and the right operand in that order. toSource refreshes the operator position,
 * which shiftRestPositions, integrityCheck and format later read through getOperatorTokenIndex.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * Node representing an assignment expression
 *
 */
public final class ASTAssignment extends ASTExpression
{
    protected final String operator;
    protected ASTExpression leftHandSide;
    protected ASTExpression rightHandSide;
    /**
     * Character position of the operator, or -1 when unknown. It is first taken from the token and
     * later rewritten by toSource and shiftRestPositions.
     */
    protected int operatorIndex = -1;
    
    /**
     * Getter for the operator
     * @return
     */
    public String getOperator()
    {
        return operator;
    }

    /**
     * Getter for the left hand side expression of an assignment
     * @return
     */
    public ASTExpression getLeftHandSide()
    {
        assertReadAccess();
        return leftHandSide;
    }

    /**
     * Getter for the right hand side expression of an assignment
     * @return
     */
    public ASTExpression getRightHandSide()
    {
        assertReadAccess();
        return rightHandSide;
    }

    @Override
    public boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();

        // SKIP returns false, so the caller goes on without entering this node's operands. ABORT
        // returns true, which the accept methods here pass straight up to end the walk.
        switch (visitor.visit(this))
        {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }

        // errorIndex threads through the acceptErrors calls. Each call gets the index left by the
        // one before and runs ahead of its operand, and a final call with null follows both
        // operands. A negative result aborts the walk.
        int errorIndex = 0;

        if (leftHandSide != null && ((errorIndex = acceptErrors(visitor, leftHandSide, errorIndex)) < 0 || leftHandSide.accept(visitor)))
        {
            return true;
        }

        if (rightHandSide != null && ((errorIndex = acceptErrors(visitor, rightHandSide, errorIndex)) < 0 || rightHandSide.accept(visitor)))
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

        // -1 marks a start that has not been computed yet. The first call takes it from the left
        // operand and caches it, so later calls return the stored value.
        if (startIndex == -1)
        {
            startIndex = leftHandSide.getStartCharIndex();
        }

        return startIndex;
    }

    @Override
    public int getStopCharIndex()
    {
        assertReadAccess();

        if (stopIndex == -1)
        {
            stopIndex = rightHandSide.getStopCharIndex();
        }

        return stopIndex;
    }

    @Override
    public ASTAssignment duplicate()
    {
        return new ASTAssignment(this);
    }
    
    /**
     * The node type and the operator text both come from the operator token. The operator position
     * comes from getIndexFromToken, with -1 as its fallback.
     */
    ASTAssignment(IQMLParserContext context, Token token)
    {
        super(context, token.getType());
        operator = token.getText();
        operatorIndex = getIndexFromToken(token, -1);
    }

    /**
     * Deep copy: each operand that is present is duplicated and re-parented to the copy, so the
     * two trees share no operand nodes.
     */
    private ASTAssignment(ASTAssignment elem)
    {
        super(elem);
        this.operator = elem.operator;

        if (elem.leftHandSide != null)
        {
            leftHandSide = elem.leftHandSide.duplicate();
            leftHandSide.setParent(this);
        }

        if (elem.rightHandSide != null)
        {
            rightHandSide = elem.rightHandSide.duplicate();
            rightHandSide.setParent(this);
        }
    }

    @Override
    String getValueAsString()
    {
        return operator;
    }


    @Override
    ASTElement appendChild(Object obj)
    {
        ASTExpression child = processExpressionChild(obj, this);

        // Operands arrive in source order. For a = b the first call stores a and the second stores
        // b, and a third child is reported by throwing.
        if (leftHandSide == null)
        {
            leftHandSide = child;
        }
        else if (rightHandSide == null)
        {
            rightHandSide = child;
        }
        else
        {
            throw reportExtraChild(obj);
        }

        return child;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens)
    {
        return false;
    }

    @Override
    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);
        check(operator);

        // Both operands are required only in strict mode, while the operator text is checked in
        // every mode.
        if (isStrict)
        {
            check(leftHandSide);
            check(rightHandSide);
        }

        checkToken(getOperatorTokenIndex(), operator, isStrict);
    }
    
    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb)
    {
        startToSource(ctx, sb);

        if (leftHandSide != null)
        {
            leftHandSide.toSource(ctx, sb);
        }

        // Comments attached before the operator are emitted first. append then returns where the
        // operator landed in the new text, and that value replaces the old position.
        sb.appendComments(this, operatorIndex);
        operatorIndex = sb.append(operator);

        if (rightHandSide != null)
        {
            rightHandSide.toSource(ctx, sb);
        }

        // The stop position is read from the builder's trimmed index after the right side has been
        // written.
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected boolean matches(ASTElement element)
    {
        // Two assignments match only when their operator text is equal; the operands are not
        // compared here.
        if (element instanceof ASTAssignment)
        {
            ASTAssignment old = (ASTAssignment)element;
            return ASTUtils.equals(operator, old.operator);
        }

        return false;
    }

    @Override
    protected void merge(ASTElement element)
    {
        // An element that does not match is merged as null, so identity and both operands merge
        // against nothing. A matching element pairs left with left and right with right.
        ASTAssignment old = matches(element) ? (ASTAssignment)element : null;
        mergeIdentity(old);

        ASTUtils.mergeElement(leftHandSide, old != null ? old.getLeftHandSide() : null);
        ASTUtils.mergeElement(rightHandSide, old != null ? old.getRightHandSide() : null);
    }
    
    public final int getOperatorTokenIndex()
    {
        // Any negative stored value is reported as -1.
        return (operatorIndex < 0 ? -1 : operatorIndex);
    }

    @Override
    protected void shiftRestPositions(IShiftContext sc)
    {
        operatorIndex = sc.resolveStartIndex(getOperatorTokenIndex(), null);
    }

    @Override
    protected final void format(IFormatterContext fc)
    {
        ASTExpression leftHandSide = getLeftHandSide();
        ASTExpression rightHandSide = getRightHandSide();
        int operatorIndex = getOperatorTokenIndex();
        String operator = getOperator();

        // The left subtree is formatted first. Then exactly one space is placed between it and the
        // operator, and one between the operator and the right side, so a=b becomes a = b. The
        // right subtree comes last.
        fc.resolve(leftHandSide);
        fc.resolve(leftHandSide, operatorIndex, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(operatorIndex, operator, rightHandSide, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(rightHandSide);
    }
}
