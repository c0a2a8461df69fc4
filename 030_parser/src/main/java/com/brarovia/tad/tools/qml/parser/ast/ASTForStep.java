/*
 * Models a three-part for loop (initializer; condition; update) in the syntax tree. appendChild
 * consumes the parser's output in order, using the recorded positions of the first ';', the second
 * ';' and ')' as a state machine to place each child into initializer, condition, update or body.
 * accept walks those four children, duplicate deep-copies them, toSource regenerates them, and
 * merge and format work on them, each tolerating null children from incomplete code. The positions
 * of '(', both ';' and ')' start at -1 and are rewritten by toSource and shiftRestPositions;
 * format and getCondClue later read these stored values.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

public final class ASTForStep extends ASTStatement{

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
     * ';'
     */
    public final static String TOKEN_SEMIC = ";";    
    
    /**
     * Index of '(' token
     */
    private int lparenIndex = -1;

    /**
     * Index of ')' token
     */
    private int rparenIndex = -1;
    
    /**
     * Index of first ';'
     */
    private int semic1Index = -1;

    /**
     * Index of second ';'
     */
    private int semic2Index = -1;

    /**
     * Initialization. Can be VariableDeclarationList or Expression
     */
    private ASTElement initializer;
    
    /**
     * Condition
     */
    private ASTExpression condition;
    
    /**
     * Update Expression
     */
    private ASTExpression update;
    
    /**
     * Body statement
     */
    private ASTStatement bodyStatement;


    /**
     *  
     * @return Initialization. Can be VariableDeclarationList or Expression: can be null for bad code
     */
    public ASTElement getInitializer() {
        // Read access is checked before the child is returned, as in every getter here.
        assertReadAccess();
        return initializer;
    }

    /**
     * 
     * @return Condition Expression, can be null for bad code
     */
    public ASTExpression getCondition() {
        assertReadAccess();
        return condition;
    }
    /**
     *  
     * @return update Expression, can be null for bad code
     */
    public ASTExpression getUpdate() {
        assertReadAccess();
        return update;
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
     * Only the '(' position comes from the creating token; the semicolon and ')' positions arrive
     * later through appendChild.
     */
    ASTForStep(IQMLParserContext context, Token token) {
        super(context, 67);
        // 121: '(' token type
        lparenIndex = getIndexFromToken(token, QMLParser.LPAREN);
    }
    
    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        // SKIP and ABORT return at once. Otherwise children are visited in source order
        // (initializer, condition, update, body), with error entries interleaved through
        // errorIndex.
        switch (visitor.visit(this)) {
            case SKIP:      return false;
            case ABORT:     return true;
        }
        
        int errorIndex = 0;
        if (initializer != null) {
            if ((errorIndex = acceptErrors(visitor, initializer, errorIndex)) < 0 || initializer.accept(visitor)) {
                return true;
            }
        }
        if (condition != null) {
            if ((errorIndex = acceptErrors(visitor, condition, errorIndex)) < 0 || condition.accept(visitor)) {
                return true;
            }
        }
        if (update != null) {
            if ((errorIndex = acceptErrors(visitor, update, errorIndex)) < 0 || update.accept(visitor)) {
                return true;
            }
        }
        if (bodyStatement != null) {
            if ((errorIndex = acceptErrors(visitor, bodyStatement, errorIndex)) < 0 || bodyStatement.accept(visitor)) {
                return true;
            }
        }
        
        // A last acceptErrors call with no child handles error entries left after the last child;
        // leave runs only if it did not abort.
        if (acceptErrors(visitor, null, errorIndex) < 0) {
            return true;
        }
        
        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }
    

    @Override
    public ASTForStep duplicate() {
        return new ASTForStep(this);
    }
    
    /**
     * Each non-null child is deep-copied and reparented to the copy. The four stored token
     * positions stay -1 until toSource or shiftRestPositions sets them.
     */
    private ASTForStep(ASTForStep forElem) {
        super(forElem);
        if (forElem.initializer != null){
            this.initializer = forElem.initializer.duplicate();
            this.initializer.setParent(this);
        }
        if (forElem.condition != null){
            this.condition = forElem.condition.duplicate();
            this.condition.setParent(this);
        }
        if (forElem.update != null){
            this.update = forElem.update.duplicate();
            this.update.setParent(this);
        }        
        if (forElem.bodyStatement != null){
            this.bodyStatement = forElem.bodyStatement.duplicate();
            this.bodyStatement.setParent(this);
        }
    }


    /**
     * A ')' token is recognised in any stage and ends the header; after it the next child becomes
     * the body, and any further child raises reportExtraChild. Before ')', children before the
     * first ';' go to initializer, children between the two ';' go to condition, and children
     * after the second ';' go to update; a later child in the same slot replaces the earlier one.
     * Example: i=0, ;, i<n, ;, i++, ), stmt fills initializer, semic1Index, condition,
     * semic2Index, update, rparenIndex, bodyStatement in turn. With an empty header such as
     * for(;;), all three expressions stay null.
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
        if (semic1Index == -1) {
            if (!isSemicolon(obj)) {
                return (initializer = ASTElement.processChild(obj, this));
            } else {
                semic1Index = getIndexFromToken(obj, QMLParser.SEMIC);
                return null;
            }
        }
        if (semic2Index == -1) {
            if (!isSemicolon(obj)) {
                return (condition = ASTExpression.processExpressionChild(obj,this));
            } else {
                semic2Index = getIndexFromToken(obj, QMLParser.SEMIC);
                return null;
            }
        }
        return (update = ASTExpression.processExpressionChild(obj,this));
    }
 
    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        // Only the 'for' keyword is added. No child is visited here, and false is returned, unlike
        // the for-in node.
        tokens.add(TOKEN_FOR);
        return false;
    }    

    
    @Override
    protected void integrityCheck(boolean strict) {
        super.integrityCheck(strict);
        
        // Checks that each recorded position holds its expected text; both semicolon positions are
        // checked against the same ';'.
        checkToken(getForTokenIndex(), TOKEN_FOR, strict);
        checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, strict);
        checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, strict);
        checkToken(getSemic1TokenIndex(), TOKEN_SEMIC, strict);
        checkToken(getSemic2TokenIndex(), TOKEN_SEMIC, strict);
    }
    
    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder builder) {
        // Writes 'for(' initializer ';' condition ';' update ')' body without adding spaces of its
        // own. Before each token it emits the comments attached at the old position, then records
        // the new position with getIndex taken before append, so the position points at the
        // token's first character.
        startToSource(ctx, builder);
        
        builder.append(TOKEN_FOR);
        builder.appendComments(this, lparenIndex);
        lparenIndex = builder.getIndex();
        builder.append(TOKEN_LPAREN);
        if (initializer != null) {
            initializer.toSource(ctx, builder);
        }
        
        builder.appendComments(this, semic1Index);
        semic1Index = builder.getIndex();
        builder.append(TOKEN_SEMIC);
        
        if (condition != null) {
            condition.toSource(ctx, builder);
        }
        builder.appendComments(this, semic2Index);
        semic2Index = builder.getIndex();
        builder.append(TOKEN_SEMIC);
        
        if (update != null) {
            update.toSource(ctx, builder);
        }
        
        builder.appendComments(this, rparenIndex);
        rparenIndex = builder.getIndex();
        builder.append(TOKEN_RPAREN);        
        if (bodyStatement != null) {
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
        return (elem instanceof ASTForStep);
    }
    @Override
    protected final void merge(ASTElement mergeFrom) {
        // A mergeFrom of another type becomes null, so every child merge receives null on the
        // other side.
        ASTForStep mElem = (matches(mergeFrom))?((ASTForStep)mergeFrom):null;
        
        // check type identity 
        mergeIdentity(mElem);
        // merge children
        ASTUtils.mergeElement(initializer, mElem!=null?mElem.initializer:null);
        ASTUtils.mergeElement(condition, mElem!=null?mElem.condition:null);
        ASTUtils.mergeElement(update, mElem!=null?mElem.update:null);
        ASTUtils.mergeElement(bodyStatement, mElem!=null?mElem.bodyStatement:null);        
    }
    @Override
    protected final void format(final IFormatterContext fc) {
        
        // get indexes
        final int forIdx = getForTokenIndex();
        final int lparenIdx = getLeftParenTokenIndex();
        final int semic1Idx = getSemic1TokenIndex();
        final int semic2Idx = getSemic2TokenIndex();
        final int rparenIdx = getRightParenTokenIndex();
        // get elements
        final ASTElement initializer = getInitializer();
        final ASTExpression condition = getCondition();
        final ASTExpression update = getUpdate();
        final ASTElement body = getBodyStatement();
        
        // isEmpty requires all three expressions and both semicolons to be absent; only then do
        // 'for' and '(' get no space between them. Example: for(;;) has both semicolons, so it is
        // not empty and gets a single space before '('.
        final boolean isEmpty = initializer == null && condition == null && update == null && 
            semic1Idx < 0 && semic2Idx < 0;
        
        fc.resolve(forIdx, TOKEN_FOR, lparenIdx,
                isEmpty ? IFormatterContext.Space.NONE : IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(lparenIdx, TOKEN_LPAREN, initializer, IFormatterContext.Space.NONE);
        fc.resolve(initializer);
        
        // Spacing: no space before each ';' or ')', and a single space after each ';' and after
        // ')'.
        fc.resolve(initializer, semic1Idx, IFormatterContext.Space.NONE);
        fc.resolve(semic1Idx, TOKEN_SEMIC, condition, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(condition);
        
        fc.resolve(condition, semic2Idx, IFormatterContext.Space.NONE);
        fc.resolve(semic2Idx, TOKEN_SEMIC, update, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(update);
        
        fc.resolve(update, rparenIdx, IFormatterContext.Space.NONE);
        fc.resolve(rparenIdx, TOKEN_RPAREN, body, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(body);
    }    
    
    @Override
    protected void shiftRestPositions(IShiftContext context) {
    
        // Every stored position is remapped through the shift context, read through the getters so
        // negatives are passed as -1. The 'for' position needs no update because it is derived
        // from the start index.
        this.lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
        this.rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
        this.semic1Index = context.resolveStartIndex(getSemic1TokenIndex(), null);
        this.semic2Index = context.resolveStartIndex(getSemic2TokenIndex(), null);
    }
    
    
    protected int getForTokenIndex() {
        // The 'for' position is never stored; getSafeIndex derives it from the element start and
        // the expected keyword.
        return getSafeIndex(getStartCharIndex(), TOKEN_FOR);
    }
    
    protected int getLeftParenTokenIndex() {
        // Any negative stored position is normalised to -1, the "not seen" value, as in the
        // semicolon getters below.
        return lparenIndex < 0 ? -1 : lparenIndex;
    }
    
    protected int getRightParenTokenIndex() {
        return rparenIndex < 0 ? -1 : rparenIndex;
    }
    
    protected int getSemic1TokenIndex() {
        return semic1Index < 0 ? -1 : semic1Index;
    }
    
    protected int getSemic2TokenIndex() {
        return semic2Index < 0 ? -1 : semic2Index;
    }
    
    // 190: ';' token type
    private static boolean isSemicolon(Object obj) {
        // Delegates to isToken with the parser's semicolon token type; this is how appendChild
        // tells separators apart from expression children.
        return isToken(obj, QMLParser.SEMIC);
    }
    
    private static boolean isToken(Object obj, int tokenType) {
        // True only for an ANTLR Token of the given type; subtrees and other objects give false.
        if (obj instanceof Token && ((Token) obj).getType() == tokenType){
            return true;
        }
        return false;
    }    
    /**
     * Coarser than the for-in node, with no special case around the separators. Offsets outside
     * the element give 0. Offsets after '(' up to and including ')' give 1. Offsets at or before
     * '(', or after ')' up to the body start, give -1. The rest, such as inside the body, give 0.
     * Example: with '(' at 3 and ')' at 12, offset 8 gives 1 and offset 3 gives -1.
     */
    @Override
    public int getCondClue(int offset) {
        // fast exit outside boundaries
        if (offset < getStartCharIndex() || offset > getStopCharIndex()) {
            return 0;
        }
        // inside the parentheses
        if (offset > getLeftParenTokenIndex() && offset <= getRightParenTokenIndex()) {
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
