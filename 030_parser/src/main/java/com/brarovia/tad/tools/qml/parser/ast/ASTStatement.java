package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Base class for all statement nodes.
 */
public abstract class ASTStatement extends ASTElement
{
    ///////////////////////////////////////////////////////////////////////////
    // Constants
    public static final int NO_PROP = -1;
    /**
     * NO_PROP is -1 and ANY_PROP is 0, separate from the condition clue selectors that follow.
     */
    public static final int ANY_PROP = 0;
    public static final int NEED_VAL = 1;
    public static final int NEED_ITER = 3;
    public static final int NEED_VAR = 5;
    
    ///////////////////////////////////////////////////////////////////////////
    // Properties
    /**
     * Fast getter of conditional clue: if-like statements
     * @param cond Clue to get:
     *  {@link #NEED_VAL},
     *  {@link #NEED_ITER},
     *  {@link #NEED_VAR}.
     * @return Clue value; this base implementation always returns 0.
     */
    public int getCondClue(int cond)
    {
        // Statements without conditions report 0 for every clue.
        return 0;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // API

    @Override
    public abstract ASTStatement duplicate();
    
    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    
    /**
     * Initializes node with parsing context.
     * @param context Parsing context.
     * @param type Node type.
     */
    ASTStatement(IQMLParserContext context, int type)
    {
        super(context, type);
    }
    
    /**
     * Creates detached copy of node.
     * @param elem Source node.
     */
    protected ASTStatement(ASTStatement elem)
    {
        super(elem);
    }
    
    @Override
    ASTStatement postProcessing()
    {
        return this;
    }

    /**
     * Gets whether <code>;</code> is allowed.
     * @return Whether <code>;</code> is allowed or not.
     */
    protected abstract boolean isSemicolonAllowed();
    
    /**
     * Stamps statements list (function, block).
     * @param statements List of statements.
     * @param parent Parent node.
     * @param ctx Context.
     * @param result Resulting source.
     */
    static void statementsToSource(ReadIterable<ASTStatement> statements, ASTElement parent, IQMLParserContext ctx, SourceBuilder result)
    {
        // The size is read once before the loop, so the list must not change while it is written
        // out.
        for (int ss = statements.size(), sn = 0; sn < ss; ++sn) {
            final ASTStatement stmt = statements.get(sn);
            stmt.toSource(ctx, result);
            // A semicolon is appended only for statements that allow one.
            if (stmt.isSemicolonAllowed()) {
                // Just insert semicolon, comments are inserted inside statement.
                result.append(";");
            }
        }
        // Insert unaccepted comments located after last statement (function).
        result.appendRemainingComments(parent);
    }
    
    /**
     * Creates properly-typed child node and attaches it to the parent.
     * @param obj Source node.
     * @param parent Parent node.
     * @return Created child node.
     */
    static ASTStatement processStatementChild(Object obj, ASTElement parent)
    {
        if (obj == null) {
            throw new IllegalArgumentException();
        }

        ASTStatement child;
        if (obj instanceof ASTStatement) {
            child = (ASTStatement) obj;
        } else {
            // A non-statement child is wrapped as an expression statement, so a bare expression
            // can stand in a statement list.
            child = new ASTExpressionStatement(parent.getContext(), obj);
        }
        // postProcessing may return a different node, so the result must be used before the parent
        // is set.
        child = child.postProcessing();
        child.setParent(parent);
        return child;
    }
}
