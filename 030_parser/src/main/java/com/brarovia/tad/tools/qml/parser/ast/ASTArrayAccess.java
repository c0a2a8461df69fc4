/*
 * Models an indexing expression: an array expression followed by a bracketed index. The parser
 * builds it through appendChild from a '[' token and then two expressions in that order. Unlike
 * ASTArray it stores the left bracket position in a field, which toSource rewrites and
 * shiftRestPositions remaps after edits, while the right bracket is located from the exclusive
 * stop index. format removes all spacing around and inside the brackets, and accept walks array
 * then index, with pending error nodes between them.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;

/**
 * AST node representing Array Access expression.
 * <br>
 * For example:<br>
 * <pre>
 * Text {
 *     text: stringList[2]
 * }
 * </pre>
 *
 */
public final class ASTArrayAccess extends ASTExpression
{
    public static final String TOKEN_LBRACKET = "["; //$NON-NLS-1$
    public static final String TOKEN_RBRACKET = "]"; //$NON-NLS-1$

    private ASTExpression array, index;
    /**
     * -1 until the parser hands over the '[' token; the text position of '[' after that.
     */
    private int lbracketIndex = -1;


    /**
     * @return array
     */
    public ASTExpression getArray()
    {
        assertReadAccess();
        return array;
    }


    /**
     * @return index
     */
    public ASTExpression getIndex()
    {
        assertReadAccess();
        return index;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        switch (visitor.visit(this))
        {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }

        // Get array errors
        int errorIndex = 0;
        // Either part may be null; a null part is not visited, and its errors are left for the
        // later calls.
        if (array != null
            && ((errorIndex = acceptErrors(visitor, array, errorIndex)) < 0 || array.accept(visitor)))
        {
            return true;
        }

        // Get index errors
        if (index != null &&
                ((errorIndex = acceptErrors(visitor, index, errorIndex)) < 0 || index.accept(visitor)))
            {
                return true;
            }

        // Get remaining errors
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


    /**
     * {@inheritDoc}
     */
    @Override
    public int getStartCharIndex()
    {
        // Start is not set from a token; it is taken lazily from the array part and cached in
        // startIndex.
        if (startIndex == -1 && array != null)
        {
            startIndex = array.getStartCharIndex();
        }
        return super.getStartCharIndex();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ASTArrayAccess duplicate()
    {
        return new ASTArrayAccess(this);
    }


    ASTArrayAccess(IQMLParserContext context, CommonToken token)
    {
        super(context, 19);
        if (token != null)
        {
            // Stop is exclusive, one past the token's start, so getRightBracketTokenIndex looks at
            // stop - 1 for ']'.
            setStopCharIndex(token.getStartIndex() + 1);
        }
    }


    private ASTArrayAccess(ASTArrayAccess elem)
    {
        super(elem);
        lbracketIndex = elem.lbracketIndex;
        if (elem.array != null)
        {
            // Parts are copied through duplicate and reparented to the copy; the bracket position
            // is carried over as is.
            array = elem.array.duplicate();
            array.setParent(this);
        }
        if (elem.index != null)
        {
            index = elem.index.duplicate();
            index.setParent(this);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    ASTElement appendChild(Object obj)
    {
        // The first call is taken as the '[' token and creates no child; after that the first
        // expression becomes the array, the second the index, and a third is reported as an extra
        // child.
        if (lbracketIndex == -1)
        {
            lbracketIndex = getIndexFromToken(obj, QMLParser.LBRACK);
            return null;
        }

        ASTExpression child = processExpressionChild(obj, this);

        if (array == null)
        {
            array = child;
        }
        else if (index == null)
        {
            index = child;
        }
        else
        {
            throw reportExtraChild(obj);
        }
        return child;
    }


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("nls")
    @Override
    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);
        check(array);
        // The index is required only in strict mode; the array is always checked.
        if (isStrict)
        {
            check(index);
        }
        checkToken(getLeftBracketTokenIndex(), TOKEN_LBRACKET, isStrict);
        checkToken(getRightBracketTokenIndex(), TOKEN_RBRACKET, isStrict);
    }


    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#toSource(com.brarovia.tad.tools.qml.parser.IQMLParserContext, com.brarovia.tad.tools.qml.parser.ast.SourceBuilder)
     */
    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb)
    {
        startToSource(ctx, sb);
        if (array != null)
        {
            array.toSource(ctx, sb);
        }
        // Comments tied to the old bracket position are written before lbracketIndex is
        // overwritten with the position that append returns.
        sb.appendComments(this, lbracketIndex);
        lbracketIndex = sb.append(TOKEN_LBRACKET);
        if (index != null)
        {
            index.toSource(ctx, sb);
        }
        sb.appendRemainingComments(this);
        sb.append(TOKEN_RBRACKET);
        stopIndex = sb.getIndex();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean matches(ASTElement element)
    {
        return element instanceof ASTArrayAccess;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected final void merge(ASTElement element)
    {
        ASTArrayAccess old = (matches(element) ? (ASTArrayAccess)element : null);

        mergeIdentity(old);
        // Parts merge one by one; for a non-matching element both receive null.
        ASTUtils.mergeElement(array, old != null ? old.getArray() : null);
        ASTUtils.mergeElement(index, old != null ? old.getIndex() : null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected final void format(IFormatterContext fc)
    {
        int leftBracketIndex = getLeftBracketTokenIndex();
        int rightBracketIndex = getRightBracketTokenIndex();
        ASTExpression array = getArray();
        ASTExpression index = getIndex();

        // Closes every gap around and inside the brackets, so list [ 2 ] becomes list[2].
        fc.resolve(array);
        fc.resolve(array, leftBracketIndex, IFormatterContext.Space.NONE);
        fc.resolve(leftBracketIndex, TOKEN_LBRACKET, index,
            IFormatterContext.Space.NONE);
        fc.resolve(index);
        fc.resolve(index, rightBracketIndex, IFormatterContext.Space.NONE);
    }


    @Override
    protected void shiftRestPositions(IShiftContext sc)
    {
        // The stored bracket index is not derived from start or stop, so it has to be remapped
        // here when earlier text changes.
        lbracketIndex = sc.resolveStartIndex(getLeftBracketTokenIndex(), null);
    }


    protected int getLeftBracketTokenIndex()
    {
        // Any negative value reads as -1, meaning no bracket is known.
        return lbracketIndex < 0 ? -1 : lbracketIndex;
    }


    protected int getRightBracketTokenIndex()
    {
        return getSafeIndex(getStopCharIndex() - 1, TOKEN_RBRACKET);
    }
}
