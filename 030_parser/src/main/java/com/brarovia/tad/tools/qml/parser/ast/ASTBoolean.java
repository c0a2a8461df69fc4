/*
 * Represents a true or false literal. Its value comes either from the public constructor or from
 * the token text passed to appendChild. It has no child nodes, so visiting only reports errors,
 * and matching and merging ignore the value.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import org.antlr.runtime.CommonToken;

/**
 * boolean literal
 *
 */
public final class ASTBoolean extends ASTExpression
{
    private boolean value;

    @Override
    public final boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();

        switch (visitor.visit(this))
        {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }

        // With no children, only the trailing acceptErrors pass runs, and no leave callback
        // follows here.
        if (acceptErrors(visitor, null, 0) < 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Getter for the value
     * @return
     */
    public boolean getValue()
    {
        assertReadAccess();
        return value;
    }

    @Override
    public ASTBoolean duplicate()
    {
        return new ASTBoolean(this);
    }

    /**
     * public constructor
     *
     * @param value
     *                 constructed value, e.g. true/false
     */
    public ASTBoolean(boolean value)
    {
        super(null, 158);
        this.value = value;
    }

    /**
     * Constructor for internal use
     */
    ASTBoolean(IQMLParserContext context)
    {
        super(context, 158);
    }

    private ASTBoolean(ASTBoolean elem)
    {
        super(elem);
        value = elem.value;
    }

    @Override
    ASTElement appendChild(Object obj)
    {
        // obj must be a CommonToken. Boolean.valueOf gives true only for the text true in any
        // letter case and false for anything else. null is returned because no child node is
        // created.
        value = Boolean.valueOf(((CommonToken)obj).getText());
        return null;
    }

    @Override
    final String getValueAsString()
    {
        return Boolean.toString(value);
    }

    @Override
    protected final boolean matches(ASTElement element)
    {
        // Any two boolean literals match, whatever their values, so merge carries over only the
        // identity.
        return element instanceof ASTBoolean;
    }

    @Override
    protected final void merge(ASTElement element)
    {
        ASTBoolean old = matches(element) ? (ASTBoolean)element : null;
        mergeIdentity(old);
    }

    @Override
    protected final void format(IFormatterContext fc)
    {
        /* nothing to do */
    }
}
