/*
 * Wraps one statement so it can sit where the tree expects an expression. The wrapped statement is
 * fixed when the node is built, either detached through the public constructor or by the
 * parser-side constructor, which also takes over the statement's source span. appendChild always
 * throws, so nothing can be added later. accept, toSource, merge and format all delegate to the
 * wrapped statement. toSource only adds the start bookkeeping and records the stop index from the
 * builder.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Node class representing expression that wraps a statement.
 */
public final class ASTStatementExpression extends ASTExpression
{
    ///////////////////////////////////////////////////////////////////////////
    // Data members
    protected final ASTStatement statement;
    
    ///////////////////////////////////////////////////////////////////////////
    // Properties
    /**
     * Gets statement.
     * @return Statement.
     */
    public final ASTStatement getStatement()
    {
        assertReadAccess();
        return this.statement;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // API
    @Override
    public final boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        
        // SKIP returns false so the statement and leave are not visited; ABORT returns true and
        // the caller stops as well.
        ASTVisitor.State state = visitor.visit(this);
        switch (state) {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        
        // errorIndex links the two acceptErrors calls: errors positioned before the statement are
        // visited first, the remainder after it.
        int errorIndex = 0;
        if (statement != null) {
            // Accept error nodes located before the child.
            if ((errorIndex = acceptErrors(visitor, statement, errorIndex)) < 0)
                return true;
            if (statement.accept(visitor))
                return true;
        }
        // Accept errors located after last child.
        if (acceptErrors(visitor, null, errorIndex) < 0)
            return true;
        
        return visitor.leave(this) == ASTVisitor.State.ABORT;
    }
    
    @Override
    public ASTStatementExpression duplicate()
    {
        return new ASTStatementExpression(this);
    }

    /**
     * Creates detached node, instance that doesn't have parent (context) yet.
     * It should be inserted into parse tree.
     * @param stmt Statement.
     */
    public ASTStatementExpression(ASTStatement stmt)
    {
        // Detached node with no context; the statement is reparented to this wrapper right away,
        // so a null statement fails here with a NullPointerException.
        super(null, 201);
        this.statement = stmt;
        this.statement.setParent(this);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    
    /**
     * Initializes node with parsing context and child.
     * @param stmt Source statement.
     * @param resetType Unused; distinguishes this constructor from the public one.
     */
    ASTStatementExpression(ASTStatement stmt, boolean resetType)
    {
        // The context comes from the wrapped statement. The stored child is whatever
        // processStatementChild returns after postProcessing and reparenting.
        super(stmt.getContext(), 201);
        this.statement = ASTStatement.processStatementChild(stmt, this);
        // The span is copied from the argument so that the wrapper covers exactly the same source
        // characters as its statement.
        this.setStartCharIndex(stmt.getStartCharIndex());
        this.setStopCharIndex(stmt.getStopCharIndex());
    }
    
    private ASTStatementExpression(ASTStatementExpression elem)
    {
        super(elem);
        // Both branches assign because the field is final; the copy gets its own duplicated
        // statement, reparented to the copy.
        if (elem.statement != null) {
            this.statement = elem.statement.duplicate();
            this.statement.setParent(this);
        } else {
            this.statement = null;
        }
    }
    
    @Override
    ASTElement appendChild(Object child)
    {
        // The only child is set by a constructor, so any later append is a misuse of the node.
        throw new IllegalStateException("Only one statement is allowed: " + toString());
    }
    
    @Override
    protected void integrityCheck(boolean strict)
    {
        super.integrityCheck(strict);
        // Enforces the non-null invariant that toSource and format rely on when they dereference
        // the statement.
        this.check(this.statement);
    }
    
    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder result)
    {
        this.startToSource(ctx, result);
        this.statement.toSource(ctx, result);
        this.stopIndex = result.getTrimmedIndex();
    }
    
    @Override
    protected boolean matches(ASTElement other)
    {
        return (other instanceof ASTStatementExpression);
    }
    
    @Override
    protected void merge(ASTElement other)
    {
        // Non-matching nodes become null, so identity and statement are merged against null.
        ASTStatementExpression otherExpr = (matches(other)) ? (ASTStatementExpression) other : null;
        
        this.mergeIdentity(otherExpr);
        ASTUtils.mergeElement(this.statement, ((otherExpr != null) ? otherExpr.getStatement() : null));
    }
    @Override
    protected final void format(IFormatterContext ctx) {
        final ASTStatement statement = this.getStatement();
        ctx.resolve(statement);
    }
}
