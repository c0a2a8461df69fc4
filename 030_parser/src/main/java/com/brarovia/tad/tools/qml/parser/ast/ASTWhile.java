/*
 * Represents a while or do-while loop in the QML syntax tree, with the node's type (JS_WHILE or
 * JS_DOWHILE) choosing the kind. The parser feeds tokens and child nodes through appendChild,
 * which records character positions of the keyword and parentheses and attaches the condition,
 * then the body. The type decides the order of body and condition in accept, toSource, format and
 * appendDumpTokens. toSource overwrites the stored token positions with where the tokens land in
 * the rebuilt text, and shiftRestPositions moves them after edits; the getters report any negative
 * position as -1.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;

/**
 * QML AST node for while statement
 */
public final class ASTWhile extends ASTStatement {
	
	/**
	 * Keyword and parenthesis texts, used both to emit source and to check that recorded positions
	 * point at that text.
	 */
	public static final String TOKEN_WHILE = "while"; //$NON-NLS-1$
	public static final String TOKEN_DO = "do"; //$NON-NLS-1$
	public static final String TOKEN_LPAREN = "("; //$NON-NLS-1$
	public static final String TOKEN_RPAREN = ")"; //$NON-NLS-1$
	
	/**
	 * Derived from the node type, never stored; toString lowercases the constant name, so DO gives
	 * "do" and WHILE gives "while", which getValueAsString returns.
	 */
	public enum Kind {
		
		DO,
		WHILE;
		
		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}
	}
	
	/**
	 * Filled by appendChild: the condition is the first non-token child seen before the right
	 * parenthesis is recorded, and the statement is the first one seen after it.
	 */
	private ASTExpression condition;
	private ASTStatement statement;
	
	/**
	 * Character positions, -1 until known; lparenIndex comes from the keyword token at
	 * construction, whileIndex from the first CommonToken child, rparenIndex from the second.
	 */
	private int lparenIndex = -1;
	private int rparenIndex = -1;
	private int whileIndex = -1;

	/**
	 * @return kind of the loop (do or while)
	 */
	public Kind getKind() {
		assertReadAccess();
		// 98 is the token type of a do-while loop
		return type == QMLParser.JS_DOWHILE
				? Kind.DO
				: Kind.WHILE;
	}

	/**
	 * @return the condition expression
	 */
	public ASTExpression getCondition() {
		assertReadAccess();
		return condition;
	}

	/**
	 * @return the statement
	 */
	public ASTStatement getStatement() {
		assertReadAccess();
		return statement;
	}

	@Override
	public boolean accept(ASTVisitor visitor) {
		assertReadAccess();
		// SKIP returns false without visiting children or calling leave, so the caller carries on;
		// ABORT returns true, which every caller up the tree passes on to stop the walk.
		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		}
		// Children are visited in source order: body then condition for do-while, condition then
		// body for while.
		final boolean isDo = type == QMLParser.JS_DOWHILE;
		// accept errors and children
		int index = 0;
		if (isDo) {
			// accept statement
			if (statement != null) {
				// acceptErrors visits the error entries that come before the given child, starting
				// from index, and returns the next index or a negative value to abort; the index
				// is threaded through each call so each error is visited once.
				if ((index = acceptErrors(visitor, statement, index)) < 0
						|| statement.accept(visitor)) {
					return true;
				}
			}
			// accept condition
			if (condition != null) {
				if ((index = acceptErrors(visitor, condition, index)) < 0
						|| condition.accept(visitor)) {
					return true;
				}
			}
		} else {
			// accept condition
			if (condition != null) {
				if ((index = acceptErrors(visitor, condition, index)) < 0
						|| condition.accept(visitor)) {
					return true;
				}
			}
			// accept statement
			if (statement != null) {
				if ((index = acceptErrors(visitor, statement, index)) < 0
						|| statement.accept(visitor)) {
					return true;
				}
			}
		}
		// accept end errors
		if (acceptErrors(visitor, null, index) < 0) {
			return true;
		}
		// leave is reached only after both children and any trailing errors are visited without
		// abort.
		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}
		return false;
	}

	@Override
	public ASTWhile duplicate() {
		return new ASTWhile(this);
	}
	
	/**
	 * Rejecting every other type guarantees that getKind's two-way choice covers each node.
	 */
	ASTWhile(IQMLParserContext ctx, int type, Token whileToken) {
		super(ctx, type);
		if (type != QMLParser.JS_WHILE && type != QMLParser.JS_DOWHILE) {
			throw new IllegalStateException("Invalid while loop type: " + type); //$NON-NLS-1$
		}
		this.lparenIndex = getIndexFromToken(whileToken, QMLParser.LPAREN);
	}
	
	/**
	 * Deep-copies both children and reparents the copies, so the new node shares no subtree with
	 * the original.
	 */
	private ASTWhile(ASTWhile other) {
		super(other);
		if (other.condition != null) {
			this.condition = other.condition.duplicate();
			this.condition.setParent(this);
		}
		if (other.statement != null) {
			this.statement = other.statement.duplicate();
			this.statement.setParent(this);
		}
	}

	/**
	 * Example child sequence token, expression, token, statement: the first token sets whileIndex,
	 * the expression becomes the condition, the second token sets rparenIndex, the statement
	 * becomes the body. Later tokens are ignored, and tokens return null because no node is
	 * created. A second expression before ')' or a second statement after it throws through
	 * reportExtraChild.
	 */
	@Override
	ASTElement appendChild(Object child) {
		// obtain and check indexes of tokens
		if (child instanceof CommonToken) {
			if (whileIndex == -1) {
				whileIndex = getIndexFromToken(child, QMLParser.WHILE);
			} else if (rparenIndex == -1) {
				rparenIndex = getIndexFromToken(child, QMLParser.RPAREN);
			}
			return null;
		}
		// check the rule index
		if (rparenIndex == -1) {
			// the expression for internal of parenthesis
			if (condition == null) {
				condition = ASTExpression.processExpressionChild(child, this);
				return condition;
			}
		} else if (statement == null) {
			// the statement itself
			statement = ASTStatement.processStatementChild(child, this);
			return statement;
		}
		throw reportExtraChild(child);
	}

	@Override
	final String getValueAsString() {
		return getKind().toString();
	}

	/**
	 * For a plain while only the keyword is added and false is returned; for do-while this method
	 * itself visits the body and then the condition between the "do" and "while" tokens and
	 * returns true.
	 */
	@Override
	boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
		if (type == QMLParser.JS_WHILE) {
			tokens.add(TOKEN_WHILE);
			return false;
		}
		tokens.add(TOKEN_DO);
		if (statement != null) {
			statement.accept(visitor);
		}
		tokens.add(TOKEN_WHILE);
		condition.accept(visitor);
		return true;
	}

	/**
	 * In strong mode the condition must pass its own check; the "do" token is required only for
	 * do-while, the other three tokens for both kinds.
	 */
	@Override
	protected void integrityCheck(boolean strong) {
		super.integrityCheck(strong);
		if (strong) {
			check(condition);
		}
		// check tokens
		checkToken(getDoTokenIndex(), TOKEN_DO, strong && type == QMLParser.JS_DOWHILE);
		checkToken(getWhileTokenIndex(), TOKEN_WHILE, strong);
		checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, strong);
		checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, strong);
	}

	/**
	 * Writes "do body while(cond)" or "while(cond) body"; with no body, "do " is followed directly
	 * by "while", and "while(cond) " ends with the space.
	 */
	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder builder) {
		startToSource(ctx, builder);
		// reproduce statement
		if (type == QMLParser.JS_DOWHILE) {
			// do doBody
			builder.append(TOKEN_DO);
			builder.append(" "); //$NON-NLS-1$
			if (statement != null) {
				statement.toSource(ctx, builder);
				builder.append(" "); //$NON-NLS-1$
			}
			// while (cond)
			builder.appendComments(this, whileIndex);
			// appendComments is given the position held before this assignment, so it must run
			// before the position is overwritten with the new one from append.
			whileIndex = builder.append(TOKEN_WHILE);
			builder.appendComments(this, lparenIndex);
			lparenIndex = builder.append(TOKEN_LPAREN);
			condition.toSource(ctx, builder);
			builder.appendComments(this, rparenIndex);
			rparenIndex = builder.append(TOKEN_RPAREN);
		} else {
			// while (cond)
			builder.appendComments(this, whileIndex);
			whileIndex = builder.append(TOKEN_WHILE);
			builder.appendComments(this, lparenIndex);
			lparenIndex = builder.append(TOKEN_LPAREN);
			condition.toSource(ctx, builder);
			builder.appendComments(this, rparenIndex);
			rparenIndex = builder.append(TOKEN_RPAREN);
			// doBody
			builder.append(" "); //$NON-NLS-1$
			if (statement != null) {
				statement.toSource(ctx, builder);
			}
		}
		// The stop position is the trimmed end of the builder, so trailing whitespace is not
		// counted in the node.
		stopIndex = builder.getTrimmedIndex();
	}

	@Override
	protected boolean isSemicolonAllowed() {
		switch (getKind()) {
		case DO:
			// a do-while loop may always be terminated by a semicolon
			return true;
		case WHILE:
			// a while loop allows a semicolon only if its body does
			if (statement == null || statement.isSemicolonAllowed()) {
				return true;
			}
			return false;
		}
		// Both Kind constants return above, so this is reached only if Kind gains another
		// constant.
		throw new IllegalStateException("Unknown ASTWhile.kind: " + getKind()); //$NON-NLS-1$
	}

	@Override
	protected final boolean matches(ASTElement other) {
		// Same class is not enough: a while never matches a do-while.
		if (other instanceof ASTWhile) {
			return getKind().equals(((ASTWhile) other).getKind());
		}
		return false;
	}

	@Override
	protected final void merge(ASTElement other) {
		// A non-matching element is replaced by null, and null is then passed for both children
		// too.
		final ASTWhile otherWhile = matches(other) ? (ASTWhile) other : null;
		mergeIdentity(otherWhile);
		ASTUtils.mergeElement(condition,
				otherWhile != null ? otherWhile.getCondition() : null);
		ASTUtils.mergeElement(statement,
				otherWhile != null ? otherWhile.getStatement() : null);
	}

	/**
	 * Locals shadow the fields and are read through the getters, so unknown positions arrive as
	 * -1.
	 */
	@Override
	protected final void format(IFormatterContext formatter) {
		final int doIndex = getDoTokenIndex();
		final int whileIndex = getWhileTokenIndex();
		final int lParenIndex = getLeftParenTokenIndex();
		final int rParenIndex = getRightParenTokenIndex();
		final ASTExpression condition = getCondition();
		final ASTStatement statement = getStatement();
		switch (getKind()) {
		case DO:
			// do
			formatter.resolve(doIndex, TOKEN_DO, statement,
					IFormatterContext.Space.SINGLE_SPACE);
			// behave as loop
			formatter.resolve(statement);
			// semic or space
			formatter.resolve(statement, whileIndex,
					FormatterContext.resolveSemicSingleSpace(statement));
			// behave as while
			formatter.resolve(whileIndex, TOKEN_WHILE, lParenIndex,
					IFormatterContext.Space.SINGLE_SPACE);
			// No space inside either parenthesis, for both kinds.
			formatter.resolve(lParenIndex, "(", condition, IFormatterContext.Space.NONE); //$NON-NLS-1$
			formatter.resolve(condition);
			formatter.resolve(condition, rParenIndex, IFormatterContext.Space.NONE);
			break;
		case WHILE:
			// behave as while
			formatter.resolve(whileIndex, TOKEN_WHILE, lParenIndex,
					IFormatterContext.Space.SINGLE_SPACE);
			formatter.resolve(lParenIndex, "(", condition, IFormatterContext.Space.NONE); //$NON-NLS-1$
			formatter.resolve(condition);
			formatter.resolve(condition, rParenIndex, IFormatterContext.Space.NONE);
			// Only the while form has a body after ')', which gets a single space before it.
			formatter.resolve(rParenIndex, ")" , statement, //$NON-NLS-1$
					IFormatterContext.Space.SINGLE_SPACE);
			formatter.resolve(statement);
			break;
		default:
			throw new IllegalStateException("Unknown kind: " + getKind()); //$NON-NLS-1$
		}
	}

	@Override
	protected void shiftRestPositions(IShiftContext context) {
		// Each stored position is mapped through the context; unknown ones are passed in as -1.
		lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
		rparenIndex = context
				.resolveStartIndex(getRightParenTokenIndex(), null);
		whileIndex = context.resolveStartIndex(getWhileTokenIndex(), null);
	}
	
	/**
	 * @return the 'while' token index
	 */
	protected final int getWhileTokenIndex() {
		return whileIndex < 0 ? -1 : whileIndex;
	}
	
	/**
	 * @return the 'do' token index
	 */
	protected final int getDoTokenIndex() {
		// The "do" position is not stored: getSafeIndex derives it from the node's start, since a
		// do-while begins with its keyword; a plain while reports -1.
		return type == QMLParser.JS_DOWHILE
				? getSafeIndex(getStartCharIndex(), TOKEN_DO)
				: -1;
	}
	
	/**
	 * @return the token index of '('
	 */
	protected final int getLeftParenTokenIndex() {
		return lparenIndex < 0 ? -1 : lparenIndex;
	}
	
	/**
	 * @return the token index of ')'
	 */
	protected final int getRightParenTokenIndex() {
		return rparenIndex < 0 ? -1 : rparenIndex;
	}
	
	@Override
	public int getCondClue(int offset) {
		// Offsets outside the node give 0.
		if (offset < getStartCharIndex() || offset > getStopCharIndex()) {
			return 0;
		}
		// offset inside the parenthesized condition
		if (offset > getLeftParenTokenIndex()
				&& offset <= getRightParenTokenIndex()) {
			// Example "while (a) b" at offset 0: '(' is 6 and ')' is 8, so offsets 7 and 8 give 1,
			// while 6 itself does not.
			return 1;
		}
		final ASTStatement statement = getStatement();
		// offset before the condition or between the loop header and its body
		if (getKind() == ASTWhile.Kind.WHILE
				&& (offset <= getLeftParenTokenIndex() ||
						(offset > getRightParenTokenIndex() && statement != null
							&& offset <= statement.getStartCharIndex()))
				|| getKind() == ASTWhile.Kind.DO
				&& (offset <= getDoTokenIndex() ||
						offset > getDoTokenIndex() && statement != null
							&& offset <= statement.getStartCharIndex())
				|| statement != null && offset >= statement.getStopCharIndex()
						&& offset <= getLeftParenTokenIndex()) {
			// Same example: offset 3 is at or before '(' and offset 9 lies between ')' and the
			// body start 10, so both give -1; for do-while the last case also covers the gap from
			// the body's end up to '('.
			return -1;
		}
		// default
		return 0;
	}
}
