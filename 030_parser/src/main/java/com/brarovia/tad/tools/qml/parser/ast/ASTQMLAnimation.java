/*
 * Represents a QML animation member of the form "type on property { members }" as a tree node with
 * three children and the position of its "on" keyword. The parser feeds children through
 * appendChild, which fills the type, then the property name, then the member list, and rejects a
 * fourth. The node can be walked by a visitor, deep-copied, checked, printed back to source,
 * matched and merged with an older tree by property name, and formatted with single spaces between
 * its parts. onIndex is rewritten by toSource and shiftRestPositions, so it follows the keyword's
 * position in the most recently produced or shifted text.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * Class ASTQMLAnimation corresponds to QMLAnimation.
 *
 *
 */
public final class ASTQMLAnimation extends ASTQMLMember
{
    /**
     * Keyword text written by toSource between type and property, dumped in the same place, and
     * expected by integrityCheck at the stored position.
     */
    public static final String  TOKEN_ON = "on";
    private ASTSimpleName       /* @Child */animType = null;
    private ASTSimpleName       /* @Child */propName = null;
    private ASTList<ASTQMLMember>  /* @Child */members = null;
    /**
     * Character index of the "on" keyword; any negative value is reported as -1 by
     * getOnTokenIndex.
     */
    private int                 onIndex = -1;   //"on"

    //** Getters **//
    /**
     * Returns the Animation Type ASTSimpleName.
     */
    public ASTSimpleName getAnimationType()
    {
        assertReadAccess();
        return animType;
    }

    /**
     * Returns the Property to be animated ASTSimpleName.
     */
    public ASTSimpleName getPropertyName()
    {
        assertReadAccess();
        return propName;
    }

    /**
     * Returns the Member List ASTList<ASTQMLMember>.
     */
    public ASTList<ASTQMLMember> getMembers()
    {
        assertReadAccess();
        return members;
    }

    //** End of Getters **//

    @Override
    public boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();

        // SKIP returns false so the parent carries on with siblings without this node's children
        // or leave call, while ABORT returns true to stop the whole walk.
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

        // Errors attached to this node are visited between the children; the index returned by
        // each acceptErrors call is handed to the next one, and a negative result means the walk
        // was aborted.
        int lastErrorIdx = 0;

        if (animType != null && ((lastErrorIdx = acceptErrors(visitor, animType, lastErrorIdx)) < 0 || animType.accept(visitor)))
            return true;

        if (propName != null && ((lastErrorIdx = acceptErrors(visitor, propName, lastErrorIdx)) < 0 || propName.accept(visitor)))
            return true;

        if (members != null && ((lastErrorIdx = acceptErrors(visitor, members, lastErrorIdx)) < 0 || members.accept(visitor)))
            return true;

        // A final call with a null child visits any errors left after the last child before leave
        // is called.
        if (acceptErrors(visitor, null, lastErrorIdx) < 0)
            return true;

        if( visitor.leave(this) == ASTVisitor.State.ABORT )
            return true;

        return false;
    }

    @Override
    public ASTQMLAnimation duplicate()
    {
        return new ASTQMLAnimation(this);
    }

    ASTQMLAnimation( IQMLParserContext context, Token onToken)
    {
        // The node type is fixed at 169, and the "on" position is taken from the parser token
        // together with the expected QMLParser.ON type.
        super( context, 169 );
        onIndex = getIndexFromToken(onToken, QMLParser.ON);
    }

    /**
     * Each child is duplicated and re-parented to the copy. onIndex is not copied, so the copy
     * starts at -1 until toSource or shiftRestPositions sets it.
     */
    private ASTQMLAnimation( ASTQMLAnimation anim )
    {
        super( anim );

        if(anim.animType != null)
        {
            animType = anim.animType.duplicate();
            animType.setParent(this);
        }
        if(anim.propName != null)
        {
            propName = anim.propName.duplicate();
            propName.setParent(this);
        }
        if(anim.members != null)
        {
            members = anim.members.duplicate();
            members.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object obj)
    {
        // Slots fill strictly by arrival order, so the parser must supply type, property and
        // members in that sequence; the second child always becomes propName.
        if(animType == null)
        {
            return animType = ASTSimpleName.processChild(obj, this);
        }
        else if(propName == null)
        {
            return propName = ASTSimpleName.processChild(obj, this);
        }
        else if(members == null)
        {
            // A third child that is not an ASTList fails here with a ClassCastException.
            return members = (ASTList<ASTQMLMember>) ASTElement.processChild(obj, this);
        }
        else
        {
            throw reportExtraChild(obj);
        }
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> dumpTokens)
    {
        // Emits type, the literal "on", property and members in source order; all three children
        // must be set, or this throws NullPointerException.
        animType.accept(visitor);
        dumpTokens.add( TOKEN_ON );
        propName.accept(visitor);
        members.accept(visitor);
        return true;
    }

    @Override
    protected void integrityCheck(boolean isOriginal)
    {
        super.integrityCheck(isOriginal);
        check(animType);
        check(propName);
        check(members);

        checkToken( getOnTokenIndex(), TOKEN_ON, isOriginal );
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb )
    {
        startToSource(ctx, sb);
        animType.toSource(ctx, sb );
        sb.append( " " );
        // Comments attached near the old keyword position are written first, and onIndex then
        // becomes the position where the keyword lands in the new text.
        sb.appendComments(this, onIndex );
        onIndex = sb.append( TOKEN_ON );
        sb.append( " " );
        propName.toSource(ctx, sb );
        sb.append( " " );
        members.toSource(ctx, sb );
        // stopIndex records where this node's output ends.
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement old)
    {
        if( old instanceof ASTQMLAnimation)
        {
            ASTQMLAnimation  old2 = (ASTQMLAnimation )old;

            // Only the property name decides identity: "x" animated in the old and new trees
            // matches whatever the animation type or members.
            return ASTUtils.matches(propName, old2.getPropertyName() );
        }
        return false;
    }

    @Override
    protected final void merge(ASTElement old)
    {
        // If the old node does not match, old2 is null and each child is merged against null.
        final ASTQMLAnimation old2 = matches(old) ? (ASTQMLAnimation) old : null;

        mergeIdentity(old2);
        ASTUtils.mergeElement(animType, old2 != null ? old2.getAnimationType() : null );
        ASTUtils.mergeElement(propName, old2 != null ? old2.getPropertyName() : null );
        ASTUtils.mergeElement(members, old2 != null ? old2.getMembers() : null );
    }

    @Override
    protected final void format(IFormatterContext formatter)
    {
        //Read elements
        final ASTSimpleName   animType = getAnimationType();
        final ASTSimpleName   propName = getPropertyName();
        final ASTList<ASTQMLMember> members  = getMembers();

        //Read offsets
        final int onIdx = getOnTokenIndex();

        //Merge animType with 'on'
        formatter.resolve(animType);
        // Together these steps give "NumberAnimation on x {...}": one space after the type, one
        // after "on", and one before the member list.
        formatter.resolve(animType, onIdx, IFormatterContext.Space.SINGLE_SPACE);
        //Merge 'on' with propName
        formatter.resolve(onIdx, TOKEN_ON, propName, IFormatterContext.Space.SINGLE_SPACE);
        formatter.resolve(propName);
        //Merge propName with members
        formatter.resolve(propName, members, IFormatterContext.Space.SINGLE_SPACE);
        formatter.resolve(members);
    }

    /** Shift references of elements ordered logically in the string. This method is used for dynamic index calculation. */
    @Override
    protected void shiftRestPositions( IShiftContext context )
    {
        // Recomputes the keyword position after text edits; a missing index is passed on as -1.
        onIndex = context.resolveStartIndex(getOnTokenIndex(), null);
    }


    /**
     * Returns the index of the 'on' token.
     *
     * @return int The index of the token in the program source, or -1.
     */
    protected int getOnTokenIndex()
    {
        return ( onIndex < 0 ) ? -1 : onIndex;
    }
}
