/*
 * Represents a brace-delimited block of statements as an ordered statement list. appendChild adds
 * each parsed statement in order, and accept, toSource, merge and format all walk that list from
 * front to back. Brace positions are not stored: the left brace is looked up at the block's start
 * and the right brace just before its stop, so those two positions decide what integrityCheck and
 * format find.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Block statement
 *
 */
public final class ASTBlock extends ASTStatement
{
    /**
     * Brace text used to write, locate and check the block delimiters.
     */
    public static final String TOKEN_LBRACE = "{";
    public static final String TOKEN_RBRACE = "}";
    public static final String TOKEN_SEMIC = ";";

    /**
     * List with the statements
     */
    private final ReadIterable<ASTStatement> statements;

    /**
     * Getter for the statements list
     * @return
     */
    public ReadIterable<ASTStatement> getStatements()
    {
        assertReadAccess();
        return statements;
    }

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

        int errorIndex = 0;

        // Each statement gets its own acceptErrors pass before it is visited. A negative index or
        // a true result from the statement ends the walk at once.
        for (ASTStatement s : statements)
        {
            if ((errorIndex = acceptErrors(visitor, s, errorIndex)) < 0 || s.accept(visitor))
            {
                return true;
            }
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
    public ASTBlock duplicate()
    {
        return new ASTBlock(this);
    }

    /**
     * Creates an empty block without a parser context
     */
    public ASTBlock()
    {
        // A block built this way has no parser context.
        this((IQMLParserContext)null);
    }

    ASTBlock(IQMLParserContext context)
    {
        super(context, 12);
        statements = new ReadIterable<ASTStatement>('\n', context, 4);
    }

    private ASTBlock(ASTBlock block)
    {
        super(block);
        // The statement list is duplicated against the new block rather than shared with the
        // original.
        statements = block.statements.duplicate(this);
    }

    @Override
    ASTElement appendChild(Object obj)
    {
        ASTStatement child = processStatementChild(obj, this);
        statements.implAdd(child);
        return child;
    }

    @Override
    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);
        check(statements);
        checkToken(getLeftBraceTokenIndex(), TOKEN_LBRACE, isStrict);
        checkToken(getRightBraceTokenIndex(), TOKEN_RBRACE, isStrict);
    }
    
    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb)
    {
        startToSource(ctx, sb);

        sb.append(TOKEN_LBRACE);
        // Statements are written between literal braces, and stopIndex then records the end of the
        // regenerated text.
        statementsToSource(statements, this, ctx, sb);
        sb.append(TOKEN_RBRACE);

        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected boolean isSemicolonAllowed()
    {
        // No semicolon may follow a block.
        return false;
    }

    @Override
    protected final boolean matches(ASTElement element)
    {
        return element instanceof ASTBlock;
    }

    @Override
    protected final void merge(ASTElement element)
    {
        ASTBlock old = matches(element) ? (ASTBlock)element : null;
        mergeIdentity(old);

        // Statements are merged as a list. A non-matching element leaves nothing for them to merge
        // against.
        ReadIterable.merge(statements, old != null ? old.getStatements() : null);
    }

    @Override
    protected final void format(IFormatterContext fc)
    {
        ReadIterable<ASTStatement> statements = getStatements();
        int afterLeftBraceIndex = getLeftBraceTokenIndex();
        // Position just after the left brace: a brace at 40 gives 41. When no brace is found (-1),
        // the block start is used instead. The right side uses the brace position itself, or the
        // block stop.
        afterLeftBraceIndex = (afterLeftBraceIndex != -1 ? (afterLeftBraceIndex + TOKEN_LBRACE.length()) : getStartCharIndex());
        int beforeRightBraceIndex = getRightBraceTokenIndex();
        beforeRightBraceIndex = (beforeRightBraceIndex != -1 ? beforeRightBraceIndex : getStopCharIndex());

        // A non-empty block is indented one level. The first statement goes on a new line after
        // the left brace, and each later statement is spaced according to the statement before it.
        // The last statement is separated from the right brace by the same rule.
        if (!statements.isEmpty())
        {
            fc.incrementIndent();

            for (int i = 0; i < statements.size(); i++)
            {
                ASTStatement element = statements.get(i);

                if (i == 0)
                {
                    fc.resolve(afterLeftBraceIndex, element.getStartCharIndex(), IFormatterContext.Space.NEW_LINE);
                }
                else
                {
                    ASTStatement previous = statements.get(i - 1);
                    fc.resolve(previous, element, FormatterContext.resolveSemicNewLineSpace(previous));
                }

                fc.resolve(element);
            }

            fc.decrementIndent();

            if (statements.isEmpty())
            {
                fc.resolve(afterLeftBraceIndex, beforeRightBraceIndex, IFormatterContext.Space.NEW_LINE);
            }
            else
            {
                ASTStatement last = statements.get(statements.size() - 1);
                fc.resolve(last, beforeRightBraceIndex, FormatterContext.resolveSemicNewLineSpace(last));
            }
        }
        else
        {
            // An empty block gets OPT_SEMIC_NEW_LINE spacing between its braces.
            fc.resolve(afterLeftBraceIndex, beforeRightBraceIndex, IFormatterContext.Space.OPT_SEMIC_NEW_LINE);
        }
    }

    protected final int getLeftBraceTokenIndex()
    {
        // The left brace is expected at the block's first character.
        return getSafeIndex(getStartCharIndex(), TOKEN_LBRACE);
    }

    protected int getRightBraceTokenIndex()
    {
        // The right brace is expected one character before the stop position, so a stop of 60 is
        // checked at 59.
        return getSafeIndex(getStopCharIndex() - TOKEN_RBRACE.length(), TOKEN_RBRACE);
    }
}
