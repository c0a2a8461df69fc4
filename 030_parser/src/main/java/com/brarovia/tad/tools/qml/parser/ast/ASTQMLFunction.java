/*
 * Represents a QML member function "function name(params) { body }" as a node whose name,
 * parameter list and body children are each optional. appendChild routes incoming children by
 * parser type rather than by order, so each slot takes at most one child and any other kind is
 * rejected. The node supports visitor walks, deep copies, integrity checks, source regeneration,
 * matching and merging with an older tree by function name, and formatting. It stores no keyword
 * position; the "function" keyword is looked up at the node's start index.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Class ASTQMLFunction corresponds to QMLFunction.
 *
 *
 */
public final class ASTQMLFunction extends ASTQMLMember
{
    /**
     * Keyword written first by toSource and looked for at the node's start by
     * getFunctionTokenIndex.
     */
    public static final String  TOKEN_FUNCTION = "function";
    private ASTSimpleName       /* @Child */name = null;
    private ASTList<ASTSimpleName> /* @Child */params = null;
    private ASTBlock       /* @Child */body = null;

    //** Getters **//
    /**
     * Returns the function name ASTSimpleName.
     */
    public ASTSimpleName getName()
    {
        assertReadAccess();
        return name;
    }

    /**
     * Returns the function parameters ASTList<ASTSimpleName>.
     */
    public ASTList<ASTSimpleName> getParameterList()
    {
        assertReadAccess();
        return params;
    }

    /**
     * Returns the function body ASTBlock.
     */
    public ASTBlock getBody()
    {
        assertReadAccess();
        return body;
    }
    //** End of Getters **//

    @Override
    public boolean accept( ASTVisitor visitor)
    {
        assertReadAccess();

        // SKIP returns false so the parent continues with siblings; ABORT returns true to stop the
        // whole walk.
        switch(visitor.visit(this))
        {
        case SKIP: //Skip children, go to leave
            return false;
        case ABORT: //Skip children and leave
            return true;
        case CONTINUE:
        default:
            break;
        }

        // The index returned by each acceptErrors call is handed to the next, so attached errors
        // are visited between children; a negative result aborts.
        int lastErrorIdx = 0;

        if (name != null && ((lastErrorIdx = acceptErrors(visitor, name, lastErrorIdx)) < 0 || name.accept(visitor)))
            return true;

        if (params != null && ((lastErrorIdx = acceptErrors(visitor, params, lastErrorIdx)) < 0 || params.accept(visitor)))
            return true;

        if (body != null && ((lastErrorIdx = acceptErrors(visitor, body, lastErrorIdx)) < 0 || body.accept(visitor)))
            return true;

        // Visits errors remaining after the last child.
        if (acceptErrors(visitor, null, lastErrorIdx) < 0)
            return true;

        if( visitor.leave(this) == ASTVisitor.State.ABORT )
            return true;

        return false;
    }

    @Override
    public ASTQMLFunction duplicate()
    {
        return new ASTQMLFunction(this);
    }

    ASTQMLFunction( IQMLParserContext context)
    {
        // The node type is fixed at 160.
        super( context, 160 );
    }

    /**
     * Each present child is duplicated and re-parented so the copy owns its own subtree.
     */
    private ASTQMLFunction( ASTQMLFunction function )
    {
        super( function );

        if( function.name != null)
        {
            name = function.name.duplicate();
            name.setParent(this);
        }
        if( function.params != null)
        {
            params = function.params.duplicate();
            params.setParent(this);
        }
        if( function.body != null)
        {
            body = function.body.duplicate();
            body.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object obj)
    {
        // The child is converted and parented first, then routed by its type; for example a
        // JS_ARGS child fills params whatever position it arrived in.
        ASTElement element = ASTElement.processChild(obj, this);
        switch(element.getType())
        {
        case QMLParser.QML_ID : //simple name
            if(name == null)
            {
                name = (ASTSimpleName)element;
                return element;
            }
            // A second name is rejected rather than replacing the first.
            throw reportExtraChild(obj);
        case QMLParser.JS_ARGS : //parameters
            if(params == null)
            {
                params = (ASTList<ASTSimpleName>)element;
                return element;
            }
            throw reportExtraChild(obj);
        case QMLParser.BLOCK : //block
            if(body == null)
            {
                body = (ASTBlock)element;
                return element;
            }
            throw reportExtraChild(obj);
        default:
            // Any child kind other than name, arguments or block is rejected.
            throw reportExtraChild(obj);
        }
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> dumpTokens)
    {
        // Only the keyword is added and false is returned; unlike ASTQMLAnimation, children are
        // not visited here.
        dumpTokens.add( TOKEN_FUNCTION );
        return false;
    }

    @Override
    protected void integrityCheck(boolean isOriginal)
    {
        super.integrityCheck(isOriginal);
        // Parameter list and body are checked only when isOriginal is true; the name is not
        // checked here.
        if( isOriginal )
        {
            check(params);
            check(body);
        }

        checkToken( getFunctionTokenIndex(), TOKEN_FUNCTION, isOriginal );
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb )
    {
        startToSource(ctx, sb);
        // After "function " the parts follow with no separators between them, so spacing between
        // name, parameters and body comes from the children's own output or from format.
        sb.append( TOKEN_FUNCTION );
        sb.append( " " );
        if( name != null ) name.toSource(ctx, sb );
        if( params != null ) params.toSource(ctx, sb );
        if( body != null ) body.toSource(ctx, sb );
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement old)
    {
        if( old instanceof ASTQMLFunction )
        {
            ASTQMLFunction old2 = (ASTQMLFunction) old;

            // Identity is the name alone: two functions named "f" match even if their parameters
            // or bodies differ.
            return ASTUtils.matches( name, old2.getName() );
        }

        return false;
    }

    @Override
    protected final void merge(ASTElement old)
    {
        final ASTQMLFunction old2 = matches( old ) ? (ASTQMLFunction) old : null;

        mergeIdentity( old2 );
        ASTUtils.mergeElement( name, old2 != null ? old2.getName() : null );
        ASTUtils.mergeElement( params, old2 != null ? old2.getParameterList() : null );
        ASTUtils.mergeElement( body, old2 != null ? old2.getBody() : null );
    }

    @Override
    protected final void format( IFormatterContext formatter )
    {
        //Read elements
        final ASTSimpleName               area = getName();
        final ASTList<ASTSimpleName>      params = getParameterList();
        final ASTBlock                    block = getBody();
        // Computed from the start index rather than stored.
        final int                         functionIdx = getFunctionTokenIndex();

        //Merge 'function' with name
        formatter.resolve( functionIdx, TOKEN_FUNCTION, area, IFormatterContext.Space.SINGLE_SPACE );
        formatter.resolve(area);
        //Merge name with parameters
        formatter.resolve( area, params, IFormatterContext.Space.NONE );
        formatter.resolve(params);
        //Merge parameters with block
        formatter.resolve( params, block, IFormatterContext.Space.SINGLE_SPACE );
        formatter.resolve(block);
    }


    /**
     * Returns the index of the 'function' token.
     *
     * @return int The index of the token in the program source, or -1
     */
    protected final int getFunctionTokenIndex()
    {
        // getSafeIndex checks for the keyword at the node's start, giving -1 when it is not found.
        return getSafeIndex( getStartCharIndex(), TOKEN_FUNCTION );
    }
}
