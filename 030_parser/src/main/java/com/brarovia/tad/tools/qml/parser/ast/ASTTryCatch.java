/*
 * Models a try statement with a guarded block, an optional catch part made of an error variable
 * and its block, and an optional finally block. It also stores the character offsets of the catch,
 * parenthesis and finally tokens. The parser feeds children through appendChild in a fixed
 * eight-slot order. The node can then be visited, duplicated, checked, merged, formatted,
 * regenerated as source or queried by getCondClue. toSource and shiftRestPositions overwrite the
 * stored offsets, and getCondClue reads them together with block boundaries to classify a
 * character position.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * AST element presenting 'try-catch' statement.<pre>
 * "try " Block Catch
 * Catch ->
 *  "catch (" Identifier ')' Block
 *  | Finally
 * Finally -> "finally" Block
 * </pre>
 */
public final class ASTTryCatch extends ASTStatement {
	
	public static final String TOKEN_TRY = "try";
	public static final String TOKEN_CATCH = "catch";
	public static final String TOKEN_FINALLY = "finally";
	public static final String TOKEN_LPAREN = "(";
	public static final String TOKEN_RPAREN = ")";

	private ASTBlock block;
	private ASTSimpleName varName;
	private ASTBlock catchBlock;
	private ASTBlock finallyBlock;
	
	// Only used to keep up tokens
	private int catchIndex = -1;
	private int lparenIndex = -1;
	private int rparenIndex = -1;
	private int finallyIndex = -1;
	
	/**
	 * Gets the block to be guarded by this try statement.
	 * @return
	 */
	public ASTBlock getGuardedBlock() {
		assertReadAccess();
		return block;
	}
	
	/**
	 * Gets the name of error variable.
	 * @return
	 */
	public ASTSimpleName getVariableName() {
		assertReadAccess();
		return varName;
	}
	
	/**
	 * Gets the catch block.
	 * @return catch block or null if not defined
	 */
	public ASTBlock getCatchBlock() {
		assertReadAccess();
		return catchBlock;
	}
	
	/**
	 * Gets the finally block.
	 * @return finally block or null if not defined
	 */
	public ASTBlock getFinallyBlock() {
		assertReadAccess();
		return finallyBlock;
	}


	@Override
	public boolean accept(ASTVisitor visitor) {
		assertReadAccess();
		// ABORT stops the whole traversal with true; SKIP returns false without visiting children
		// or calling leave.
		switch(visitor.visit(this)) {
		case ABORT:
			return true;
		case SKIP:
			return false;
		}
		// Children are visited in source order (guarded block, variable, catch block, finally
		// block), each preceded by the error nodes that come before it; a negative index or an
		// aborting child ends with true.
		int childIndex = 0;

		if (this.block != null && ((childIndex = acceptErrors(visitor, this.block, childIndex)) < 0 || this.block.accept(visitor))) {
			return true;
		}
		if (this.varName != null && ((childIndex = acceptErrors(visitor, this.varName, childIndex)) < 0 || this.varName.accept(visitor))) {
			return true;
		}
		if (this.catchBlock != null && ((childIndex = acceptErrors(visitor, this.catchBlock, childIndex)) < 0 || this.catchBlock.accept(visitor))) {
			return true;
		}
		if (this.finallyBlock != null && ((childIndex = acceptErrors(visitor, this.finallyBlock, childIndex)) < 0 || this.finallyBlock.accept(visitor))) {
			return true;
		}
		
		// Possibly some errors left at the end...
		if(acceptErrors(visitor, null, childIndex) < 0) {
			return true;
		}
		
		return visitor.leave(this) == ASTVisitor.State.ABORT;
	}

	@Override
	public ASTTryCatch duplicate() {
		return new ASTTryCatch(this);
	}
	
	ASTTryCatch(final IQMLParserContext context) {
		super(context, 110);
	}

	/**
	 * Copy constructor
	 * @param that
	 */
	private ASTTryCatch(final ASTTryCatch that) {
		// Deep copy: each present child is duplicated and reparented; the token offsets are not
		// copied and stay -1 in the new node.
		super(that);

		if (that.block != null) {
			this.block = that.block.duplicate();
			this.block.setParent(this);
		}
		if (that.varName != null) {
			this.varName = that.varName.duplicate();
			this.varName.setParent(this);
		}
		if (that.catchBlock != null) {
			this.catchBlock = that.catchBlock.duplicate();
			this.catchBlock.setParent(this);
		}
		if (that.finallyBlock != null) {
			this.finallyBlock = that.finallyBlock.duplicate();
			this.finallyBlock.setParent(this);
		}
	}

	@Override
	ASTElement appendChild(final Object child) 
	{
		// Slots by child position: 0 guarded block, 1 catch token, 2 '(', 3 error variable, 4 ')',
		// 5 catch block, 6 finally token, 7 finally block, and anything past 7 is extra. Token
		// slots record an offset and return null, while element slots return the new child, so the
		// position alone decides what a child becomes.
		switch(getChildIndex()) {
		case 0:
			// The cast means a statement that is not an ASTBlock in a block slot fails with a
			// ClassCastException.
			return (this.block = (ASTBlock)ASTStatement.processStatementChild(child, this));

		case 1:
			this.catchIndex = getIndexFromToken(child, QMLParser.CATCH);
			break;
			
		case 2:
			this.lparenIndex = getIndexFromToken(child, QMLParser.LPAREN);
			break;
			
		case 3:
			return (this.varName = ASTSimpleName.processChild(child, this));
			
		case 4:
			this.rparenIndex = getIndexFromToken(child, QMLParser.RPAREN);
			break;
			
		case 5:
			return (this.catchBlock = (ASTBlock)ASTStatement.processStatementChild(child, this));

		case 6:
			this.finallyIndex = getIndexFromToken(child, QMLParser.FINALLY);
			break;
			
		case 7:
			return (this.finallyBlock = (ASTBlock)ASTStatement.processStatementChild(child, this));
			
		default:
			throw reportExtraChild(child);
		}
		return null;
	}
	
	@Override
	boolean appendDumpTokens(ASTVisitor visitor, final List<String> tokens) {
		// The dump walks children itself and returns true; the catch parts are dumped only when
		// set.
		tokens.add(TOKEN_TRY);
		this.block.accept(visitor);
		if(this.varName != null) {
			tokens.add(TOKEN_CATCH);
			this.varName.accept(visitor);
		}
		
		if(this.catchBlock != null) {
			this.catchBlock.accept(visitor);
		}
		
		if(this.finallyBlock != null) {
			tokens.add(TOKEN_FINALLY);
			this.finallyBlock.accept(visitor);
		}
		return true;
	}
	
	@Override
	protected void integrityCheck(boolean complete)
	{
		super.integrityCheck(complete);

		// The guarded and catch blocks are checked on every call and the variable only for a
		// complete tree; the finally token is checked with the flag false whatever the caller
		// passed.
		check(block);
		if (complete) { 
			check(varName);
		}
		check(catchBlock);

		checkToken(this.getTryTokenIndex(), TOKEN_TRY, complete);
		checkToken(this.getCatchTokenIndex(), TOKEN_CATCH, complete);
		checkToken(this.getLeftParenTokenIndex(), TOKEN_LPAREN, complete);
		checkToken(this.getRightParenTokenIndex(), TOKEN_RPAREN, complete);
		checkToken(this.getFinallyTokenIndex(), TOKEN_FINALLY, false);
	}

	@Override
	void toSource(IQMLParserContext context, SourceBuilder builder) {
		startToSource(context, builder);
		
		builder.append(TOKEN_TRY);
		
		block.toSource(context, builder);
		
		// The whole catch part (keyword, parentheses, variable and block) is written only when a
		// variable exists, so a catch block without a variable is not emitted.
		if(this.varName != null) {
			builder.appendComments(this, catchIndex);
			// The value returned by builder.append becomes the new catch offset, and the same is
			// done for each token below.
			catchIndex = builder.append(TOKEN_CATCH);
			builder.appendComments(this, lparenIndex);
			lparenIndex = builder.append(TOKEN_LPAREN);
			this.varName.toSource(context, builder);
			builder.appendComments(this, rparenIndex);
			rparenIndex = builder.append(TOKEN_RPAREN);
			if(this.catchBlock != null) {
				this.catchBlock.toSource(context, builder);
			}
		} 
		
		if(finallyBlock != null) {
			builder.appendComments(this, finallyIndex);
			// A space is written before finally but not before catch.
			builder.append(" ");
			finallyIndex = builder.append(TOKEN_FINALLY);
			finallyBlock.toSource(context, builder);
		}
		this.stopIndex = builder.getTrimmedIndex();
	}
	
	@Override
	protected boolean isSemicolonAllowed() {
		return false;
	}

	@Override
	protected final boolean matches(ASTElement other) {
		return other instanceof ASTTryCatch;
	}
	
	@Override
	protected final void merge(ASTElement fromElement)
	{
		ASTTryCatch old = matches(fromElement) ? (ASTTryCatch)fromElement : null;
		mergeIdentity(old);
		
		ASTUtils.mergeElement(block, old != null ? old.getGuardedBlock() : null);
		ASTUtils.mergeElement(varName, old != null ? old.getVariableName() : null);
		ASTUtils.mergeElement(catchBlock, old != null ? old.getCatchBlock() : null);
		ASTUtils.mergeElement(finallyBlock, old != null ? old.getFinallyBlock() : null);
	}
	
	@Override
	protected final void format(IFormatterContext context)
	{
		int ti = getTryTokenIndex();
		int ci = getCatchTokenIndex();
		int fi = getFinallyTokenIndex();
		int li = getLeftParenTokenIndex();
		int ri = getRightParenTokenIndex();
		
		ASTBlock tryBlock = getGuardedBlock();
		ASTSimpleName errVar = getVariableName();
		ASTBlock catBlock = getCatchBlock();
		ASTBlock finBlock = getFinallyBlock();
		
		// Spacing: one space after try, catch, ')' and finally and around each block, and none
		// inside the catch parentheses.
		context.resolve(ti, TOKEN_TRY, tryBlock, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(tryBlock);
		context.resolve(tryBlock, ci, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(ci, TOKEN_CATCH, li, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(li, TOKEN_LPAREN, errVar, IFormatterContext.Space.NONE);
		context.resolve(errVar);
		context.resolve(errVar, ri, IFormatterContext.Space.NONE);
		context.resolve(ri, TOKEN_RPAREN, catBlock, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(catBlock);
		context.resolve(catBlock, fi, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(fi, TOKEN_FINALLY, finBlock, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(finBlock);
	}
	
	@Override
	protected void shiftRestPositions(IShiftContext context) {
		// All four stored offsets are re-resolved; the try offset comes from the start index.
		lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
		rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
		catchIndex = context.resolveStartIndex(getCatchTokenIndex(), null);
		finallyIndex = context.resolveStartIndex(getFinallyTokenIndex(), null);
	}

	protected final int getTryTokenIndex() {
		return getSafeIndex(getStartCharIndex(), TOKEN_TRY);
	}
	
	protected final int getCatchTokenIndex() {
		return catchIndex < 0 ? -1 : catchIndex;
	}
	
	protected final int getLeftParenTokenIndex() {
		return lparenIndex < 0 ? -1 : lparenIndex;
	}
	
	protected final int getRightParenTokenIndex() {
		return rparenIndex < 0 ? -1 : rparenIndex;
	}
	
	protected final int getFinallyTokenIndex() {
		return finallyIndex < 0 ? -1 : finallyIndex;
	}
	
	@Override
	public int getCondClue(int index) {
		// Positions outside the statement's span give 0.
		if(index < this.getStartCharIndex() || index > this.getStopCharIndex()) {
			return 0;
		}
		
		// catch variable
		int ci = getLeftParenTokenIndex();
		int cc = getRightParenTokenIndex();
		
		if(index > ci &&  index <= cc) {
			return 1;
		}
		
		//try {} block
		ASTBlock tb = getGuardedBlock();
		// The result is -1 for a position at or before the guarded block's start, when that
		// position is also at or before '(' or lies after ')'.
		if((tb != null && index <= this.getLeftParenTokenIndex() && index <= tb.getStartCharIndex()) ||
		   (tb != null && index > this.getRightParenTokenIndex() && index <= tb.getStartCharIndex())
		) {
			return -1;
		}
		
		//catch {} block
		ASTBlock cb = getCatchBlock();
		ASTBlock fb;
		// The result is also -1 in the gap from the guarded block's end to the catch block's
		// start, and in the gap from the catch block's end to the finally block's start; fb is
		// assigned only once the catch block exists and the index has reached its end.
		if((cb != null && tb != null && index >= tb.getStopCharIndex() && index <= cb.getStartCharIndex()) ||
		   (cb != null && index >= cb.getStopCharIndex() && 
			(fb = getFinallyBlock()) != null && index <= fb.getStartCharIndex())
		) {
			return -1;
		}
		
		// Any other position inside the statement, such as one inside a block body, gives 0.
		return 0;
	}
}
