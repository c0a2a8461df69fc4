/*
 * Models a return statement with an optional value expression in the QML syntax tree. The parser
 * builds it through the package-private constructor and appendChild, which accepts at most one
 * expression. Visitors walk it through accept, which visits error nodes before and after the
 * value. toSource writes the keyword followed by the value, while the enclosing statement list
 * adds the semicolon because isSemicolonAllowed returns true. duplicate, merge and format each
 * handle the single optional child.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.List;

/**
 * Node class representing return statement.
 */
public final class ASTReturn extends ASTStatement
{
    public static final String TOKEN_RETURN = "return";
    
    ///////////////////////////////////////////////////////////////////////////
    // Data members
    protected ASTExpression retValue;
    
    ///////////////////////////////////////////////////////////////////////////
    // Properties
    /**
     * Gets return expression.
     * @return Return value expression or null.
     */
    public final ASTExpression getReturnValue()
    {
        assertReadAccess();
        return this.retValue;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // API
    @Override
    public final boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        
        // SKIP returns false, so neither the child nor leave is visited and the parent keeps
        // walking; ABORT returns true, which the caller passes straight up.
        ASTVisitor.State state = visitor.visit(this);
        switch (state) {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        
        // errorIndex carries the position in this node's error list from the first acceptErrors
        // call to the second. Errors before the value are visited first and the rest after it;
        // with no value, one call from index 0 visits them all.
        int errorIndex = 0;
        if (retValue != null) {
            // Accept error nodes located before the child.
            if ((errorIndex = acceptErrors(visitor, retValue, errorIndex)) < 0)
                return true;
            if (retValue.accept(visitor))
                return true;
        }
        // Accept errors located after last child.
        if (acceptErrors(visitor, null, errorIndex) < 0)
            return true;
        
        // leave is reached only when nothing aborted, and only an ABORT from it makes this method
        // return true.
        return visitor.leave(this) == ASTVisitor.State.ABORT;
    }
    
    @Override
    public ASTReturn duplicate()
    {
        return new ASTReturn(this);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    ASTReturn(IQMLParserContext context)
    {
        super(context, 107);
    }

    private ASTReturn(ASTReturn elem)
    {
        super(elem);
        // Deep copy: the value is duplicated and reparented to the copy, so the two trees share no
        // expression node.
        if (elem.retValue != null) {
            this.retValue = elem.retValue.duplicate();
            this.retValue.setParent(this);
        }
    }
    
    @Override
    ASTElement appendChild(Object child)
    {
        // Only the first child becomes the value; a second one is rejected with the exception
        // built by reportExtraChild.
        if (this.retValue == null) {
            this.retValue = ASTExpression.processExpressionChild(child, this);
            return this.retValue;
        }
        throw this.reportExtraChild(child);
    }
    
    @Override
    protected void integrityCheck(boolean strict)
    {
        super.integrityCheck(strict);
        checkToken(this.getReturnTokenIndex(), TOKEN_RETURN, strict);
    }
    
    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder result)
    {
        startToSource(ctx, result);
        result.append(TOKEN_RETURN);
        if (retValue != null) {
            result.append(" ");
            this.retValue.toSource(ctx, result);
        }
        // The semicolon is not written here; statementsToSource appends it after this call because
        // isSemicolonAllowed returns true.
        this.stopIndex = result.getTrimmedIndex();
    }
    
    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens)
    {
        tokens.add(TOKEN_RETURN);
        return false;
    }
    
    @Override
    protected boolean isSemicolonAllowed()
    {
        return true;
    }
    
    @Override
    protected boolean matches(ASTElement other)
    {
        return (other instanceof ASTReturn);
    }
    
    @Override
    protected void merge(ASTElement other)
    {
        // A node of another type turns into null, so identity and value are merged against null.
        ASTReturn otherRet = (matches(other)) ? (ASTReturn) other : null;
        
        this.mergeIdentity(otherRet);
        ASTUtils.mergeElement(this.retValue, ((otherRet != null) ? otherRet.getReturnValue() : null));
    }
    
    @Override
    protected void format(IFormatterContext ctx)
    {
        final int returnTokenIndex = this.getReturnTokenIndex();
        final ASTExpression returnValue = this.getReturnValue();
        // Keeps exactly one space between the keyword and the value expression, then lets the
        // value format itself.
        ctx.resolve(returnTokenIndex, TOKEN_RETURN, returnValue, IFormatterContext.Space.SINGLE_SPACE);
        ctx.resolve(returnValue);
    }
    
    /**
     * Gets index of <code>return</code> token.
     * @return Index of <code>return</code> token.
     */
    protected final int getReturnTokenIndex()
    {
        return this.getSafeIndex(this.getStartCharIndex(), TOKEN_RETURN);
    }
}
