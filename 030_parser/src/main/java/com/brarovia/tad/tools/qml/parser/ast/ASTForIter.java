/*
 * Models a for-in loop in the syntax tree. The parser feeds tokens and subtrees one at a time to
 * appendChild, which uses the recorded ')' and 'in' positions as a state machine to route each
 * child to initializer, iterable or body. Traversal (accept), deep copy (duplicate), source
 * regeneration (toSource), merging and formatting all work on those three children, and each
 * tolerates any of them being null. The positions lparenIndex, inIndex and rparenIndex start at -1
 * and are rewritten by toSource and shiftRestPositions, so format and getCondClue read whatever
 * positions the latest of those calls left.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * for ( LeftHandSideExpression in Expression ) Statement
 */
public final class ASTForIter extends ASTStatement{


    /**
     * 'for'
     */
    public final static String TOKEN_FOR = "for";
    
    /**
     * '('
     */
    public final static String TOKEN_LPAREN = "(";
    
    /**
     * ')'
     */
    public final static String TOKEN_RPAREN = ")";
    
    /**
     * 'in'
     */
    public final static String TOKEN_IN = "in";

    
    /**
     * Index of '(' token
     */
    private int lparenIndex = -1;

    /**
     * Index of ')' token
     */
    private int rparenIndex = -1;
    
    /**
     * Index of 'in' token
     */
    private int inIndex = -1;
    
    /**
     * ForBinding or LeftHandSideExpression
     */
    private ASTElement initializer;
    
    /**
     * Iterable Expression
     */
    private ASTExpression iterable;
    
    /**
     * Body statement
     */
    private ASTStatement bodyStatement;

    /**
     * 
     * @return ForBinding or LeftHandSideExpression: can be null for bad code
     */
    public ASTElement getInitializer() {
        // Every getter checks read access before handing out a child, as accept does before
        // walking them.
        assertReadAccess();
        return initializer;
    }

    /**
     * 
     * @return Iterable Expression, can be null for bad code
     */
    public ASTExpression getIterable() {
        assertReadAccess();
        return iterable;
    }


    /**
     * 
     * @return body Statement, can be null for bad code
     */
    public ASTStatement getBodyStatement() {
        assertReadAccess();
        return bodyStatement;
    }
    
    /**
     * Only the '(' position comes from the creating token. The 'for' position is never stored;
     * getForParenTokenIndex derives it from the element start.
     */
    ASTForIter(IQMLParserContext context, Token token) {
        super(context, 66);
        // 121: '(' token type
        lparenIndex = getIndexFromToken(token, QMLParser.LPAREN);
    }
    
    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess(); 
        
        // SKIP returns false, so children are skipped without stopping the walk. ABORT returns
        // true, which propagates up and ends the whole walk. Any other state falls through to
        // visit the children.
        switch (visitor.visit(this)) {
            case SKIP:      return false;
            case ABORT:     return true;
        }
        
        // errorIndex is threaded through successive acceptErrors calls so that error entries are
        // interleaved with the children in source order. A negative result is treated like an
        // abort.
        int errorIndex = 0;
        if (initializer != null) {
            if ((errorIndex = acceptErrors(visitor, initializer, errorIndex)) < 0 || initializer.accept(visitor)) {
                return true;
            }
        }
        if (iterable != null) {
            if ((errorIndex = acceptErrors(visitor, iterable, errorIndex)) < 0 || iterable.accept(visitor)) {
                return true;
            }
        }
        if (bodyStatement != null) {
            if ((errorIndex = acceptErrors(visitor, bodyStatement, errorIndex)) < 0 || bodyStatement.accept(visitor)) {
                return true;
            }
        }
        
        // A last acceptErrors call with no child handles the error entries left after the body;
        // only after it does leave run.
        if (acceptErrors(visitor, null, errorIndex) < 0) {
            return true;
        }
        
        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }
    

    @Override
    public ASTForIter duplicate() {
        return new ASTForIter(this);
    }
    
    /**
     * Each non-null child is deep-copied and reparented to the copy, so the two trees share no
     * child. The copy's lparenIndex, inIndex and rparenIndex keep their initial -1 until toSource
     * or shiftRestPositions sets them.
     */
    private ASTForIter(ASTForIter forElem) {
        super(forElem);
        if (forElem.initializer != null){
            this.initializer = forElem.initializer.duplicate();
            this.initializer.setParent(this);
        }
        if (forElem.iterable != null){
            this.iterable = forElem.iterable.duplicate();
            this.iterable.setParent(this);
        }
        
        if (forElem.bodyStatement != null){
            this.bodyStatement = forElem.bodyStatement.duplicate();
            this.bodyStatement.setParent(this);
        }
        
    }


    /**
     * The order of checks matters. A ')' token is recognised first, and after it the next child
     * becomes the body; any further child raises reportExtraChild. Before ')', once 'in' is seen,
     * every child goes to iterable, and a later one replaces an earlier one. Before 'in', every
     * child goes to initializer. Example: the sequence x, in, list, ), stmt fills initializer,
     * inIndex, iterable, rparenIndex, bodyStatement. Tokens yield null; subtrees yield the element
     * just stored.
     */
    @Override
    ASTElement appendChild(Object obj) {
        
        // 185: ')' token type
        if (isToken(obj, QMLParser.RPAREN)) {
            rparenIndex = getIndexFromToken(obj, QMLParser.RPAREN);
            return null;
        }
        if (rparenIndex != -1) {
            if (bodyStatement == null) {
                return (bodyStatement = ASTStatement.processStatementChild(obj, this));
            } else {
                throw reportExtraChild(obj);
            }
        }
        
        if (inIndex != -1){
            return (iterable = ASTExpression.processExpressionChild(obj, this));
        }        
        // 79: 'in' token type
        if (isToken(obj, QMLParser.IN)) {
            inIndex = getIndexFromToken(obj, QMLParser.IN);
            return null;
        }
        
        
        return (initializer = ASTElement.processChild(obj, this));
    }

    /**
     * Like toSource and accept, this tolerates a missing initializer or iterable.
     */
    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        // Only the keywords 'for' and 'in' are added as literal tokens; the parentheses are not.
        // Each present child is visited in between.
        tokens.add(TOKEN_FOR);
        if (initializer != null){
            initializer.accept(visitor);
        }
        tokens.add(TOKEN_IN);
        if (iterable != null){
            iterable.accept(visitor);
        }
        if (bodyStatement != null){
            bodyStatement.accept(visitor);
        }

        return true;
    }

    
    @Override
    protected void integrityCheck(boolean strict) {
        super.integrityCheck(strict);

        // Checks that each recorded keyword and parenthesis position holds its expected text,
        // passing strict through.
        checkToken(getForParenTokenIndex(), TOKEN_FOR, strict);
        checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, strict);
        checkToken(getInTokenIndex(), TOKEN_IN, strict);
        checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, strict);
        
            
    }
    
    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder builder) {
        // Writes 'for (' initializer ' in ' iterable ') ' body. Before each token it emits the
        // comments attached at that token's old position, then overwrites the position with the
        // value builder.append returns. Reading the old index first matters: swapping the two
        // steps would attach comments to the new position.
        startToSource(ctx, builder);
        
        builder.append(TOKEN_FOR);
        builder.appendComments(this, lparenIndex);
        builder.append(" ");
        lparenIndex = builder.append(TOKEN_LPAREN);
        
        if (initializer != null) {
            initializer.toSource(ctx, builder);
        }
        
        builder.append(" ");
        builder.appendComments(this, inIndex);
        inIndex = builder.append(TOKEN_IN);
        builder.append(" ");
        
        if (iterable != null) {
            iterable.toSource(ctx, builder);
        }
        
        builder.appendComments(this, rparenIndex);
        rparenIndex = builder.append(TOKEN_RPAREN);
        builder.append(" ");

        if (bodyStatement != null){
            bodyStatement.toSource(ctx, builder);
        }
                
        stopIndex = builder.getTrimmedIndex();
    }   
    
    @Override
    protected boolean isSemicolonAllowed() {        
        // A trailing semicolon is allowed unless the body rejects one; with no body it is allowed.
        if (bodyStatement != null && !bodyStatement.isSemicolonAllowed()) {
            return false;
        }        
        return true;
    }   

    
    @Override
    protected final boolean matches(ASTElement elem) {
        return (elem instanceof ASTForIter);
    }
    @Override
    protected final void merge(ASTElement mergeFrom) {
        // A mergeFrom of another type becomes null, so mergeIdentity and each mergeElement receive
        // null on the other side.
        ASTForIter mElem = (matches(mergeFrom))?((ASTForIter)mergeFrom):null;
        
        // check type identity 
        mergeIdentity(mElem);
        // merge children
        ASTUtils.mergeElement(initializer, mElem!=null?mElem.initializer:null);
        ASTUtils.mergeElement(iterable, mElem!=null?mElem.iterable:null);
        ASTUtils.mergeElement(bodyStatement, mElem!=null?mElem.bodyStatement:null);        
    }
    @Override
    protected final void format(final IFormatterContext fc) {
        
        // get indexes
        final int forIdx = getForParenTokenIndex();
        final int lparenIdx = getLeftParenTokenIndex();
        final int inIdx = getInTokenIndex();
        final int rparenIdx = getRightParenTokenIndex();
        // get elements
        final ASTElement initializer = getInitializer();
        final ASTExpression iterable = getIterable();
        final ASTElement body = getBodyStatement();
        
        // isEmpty holds only when no initializer, no iterable and no 'in' were recorded. In that
        // case 'for' and '(' get no space between them; otherwise they get a single space.
        final boolean isEmpty = initializer == null && iterable == null && inIndex < 0;
        
        fc.resolve(forIdx, TOKEN_FOR, lparenIdx,
                isEmpty ? IFormatterContext.Space.NONE : IFormatterContext.Space.SINGLE_SPACE);
        // Spacing in source order: no space after '(' or before ')', a single space on both sides
        // of 'in', and a single space after ')'.
        fc.resolve(lparenIdx, TOKEN_LPAREN, initializer, IFormatterContext.Space.NONE);
        fc.resolve(initializer);
        fc.resolve(initializer, inIdx, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(inIdx, TOKEN_IN, iterable, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(iterable);
        fc.resolve(iterable, rparenIdx, IFormatterContext.Space.NONE);
        fc.resolve(rparenIdx, TOKEN_RPAREN, body, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(body);
    }    
        
    @Override
    protected void shiftRestPositions(IShiftContext context) {    
        // The positions are read through the getters, so any negative stored value is passed to
        // the shift context as -1.
        this.lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
        this.rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
        this.inIndex = context.resolveStartIndex(getInTokenIndex(), null);
    }
    
    
    
    /**
     * getSafeIndex derives the 'for' position from the element start and the expected keyword.
     */
    protected int getForParenTokenIndex() {
        return getSafeIndex(getStartCharIndex(), TOKEN_FOR);
    }
    
    protected int getLeftParenTokenIndex() {
        // Any negative stored position is normalised to -1, the "not seen" value.
        return lparenIndex < 0 ? -1 : lparenIndex;
    }
    
    protected int getRightParenTokenIndex() {
        return rparenIndex < 0 ? -1 : rparenIndex;
    }
    
    protected int getInTokenIndex() {
        return inIndex < 0 ? -1 : inIndex;
    }
    
    /**
     * True only for an ANTLR Token of the given type; subtrees and other objects give false.
     */
    private static boolean isToken(Object obj, int tokenType) {
        if (obj instanceof Token && ((Token) obj).getType() == tokenType){
            return true;
        }
        return false;
    }    
    
    /**
     * Offsets outside the element give 0. The three characters starting at inIndex give -1; this
     * window covers 'in' and the character after it, and it is tested before the parentheses.
     * Inside the parentheses, offsets before 'in' give 5, offsets past the window give 3, and the
     * rest give 1. Offsets at or before '(', or after ')' up to the body start, give -1. Anything
     * else, such as inside the body, gives 0. Example: with '(' at 4, 'in' at 7 and ')' at 11,
     * offset 6 gives 5, offset 9 gives -1, and offset 10 gives 3.
     */
    @Override
    public int getCondClue(int offset) {
        // fast exit outside boundaries
        if (offset < getStartCharIndex() || offset > getStopCharIndex()) {
            return 0;
        }
        // on the 'in' keyword
        if (offset >= inIndex && offset <= inIndex + 2)
            return -1;
        // inside the parentheses
        if (offset > getLeftParenTokenIndex() && offset <= getRightParenTokenIndex()) {
            if (offset < inIndex)
                return 5;
            
            if (inIndex > 0 && offset > inIndex + 2)
                return 3;
            return 1;
        }
        ASTStatement body = getBodyStatement();        
        // up to '(' or between ')' and body
        if  (offset <=  getLeftParenTokenIndex() || (offset >  getRightParenTokenIndex() && 
            body != null && offset <=  body.getStartCharIndex())) {
            return -1;
        }
        return 0;
    }
    
}
