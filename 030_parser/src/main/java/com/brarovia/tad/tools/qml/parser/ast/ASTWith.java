/*
 * Represents a with statement: a parenthesized expression followed by a body. The left parenthesis
 * position comes from the keyword token at construction, and appendChild then takes the right
 * parenthesis, the expression and the statement in that order. accept visits expression then body,
 * toSource rebuilds the text and overwrites both parenthesis positions, and shiftRestPositions
 * moves them after edits. The "with" position is never stored; getWithTokenIndex derives it from
 * the node's start.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * QML AST node for with statement
 */
public final class ASTWith extends ASTStatement {
	
	public static final String TOKEN_WITH = "with"; //$NON-NLS-1$
	public static final String TOKEN_LPAREN = "("; //$NON-NLS-1$
	public static final String TOKEN_RPAREN = ")"; //$NON-NLS-1$
	
	/**
	 * Set once each by appendChild; a later child of either kind is rejected.
	 */
	protected ASTExpression expression;
	protected ASTStatement statement;
	
	/**
	 * Character positions of the parentheses, -1 until known.
	 */
	protected int lparenIndex = -1;
	protected int rparenIndex = -1;

	/**
	 * @return the parenthesized expression
	 */
	public final ASTExpression getExpression() {
		assertReadAccess();
		return expression;
	}

	/**
	 * @return the statement
	 */
	public final ASTStatement getStatement() {
		assertReadAccess();
		return statement;
	}

	@Override
	public final boolean accept(ASTVisitor visitor) {
		assertReadAccess();
		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		}
		// accept errors and children
		int index = 0;
		// accept expression
		if (expression != null) {
			if ((index = acceptErrors(visitor, expression, index)) < 0
					|| expression.accept(visitor)) {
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
		// accept end errors
		if (acceptErrors(visitor, null, index) < 0) {
			return true;
		}
		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}
		return false;
	}

	@Override
	public ASTWith duplicate() {
		return new ASTWith(this);
	}

	/**
	 * Only the left parenthesis is read from the keyword token; the right one arrives as the first
	 * appended child.
	 */
	ASTWith(IQMLParserContext ctx, Token withToken) {
		super(ctx, 114);
		this.lparenIndex = getIndexFromToken(withToken, QMLParser.LPAREN);
	}
	
	/**
	 * Unlike the children, the parenthesis positions are plain ints and are copied as they are;
	 * children are deep-copied and reparented.
	 */
	private ASTWith(ASTWith other) {
		super(other);
		this.lparenIndex = other.lparenIndex;
		this.rparenIndex = other.rparenIndex;
		if (other.expression != null) {
			this.expression = other.expression.duplicate();
			this.expression.setParent(this);
		}
		if (other.statement != null) {
			this.statement = other.statement.duplicate();
			this.statement.setParent(this);
		}
	}

	/**
	 * The very first child, whatever it is, is read as the right-parenthesis token; only the next
	 * two become the expression and the body, and any further child throws.
	 */
	@Override
	ASTElement appendChild(Object child) {
		// obtain and check indexes of tokens
		if (rparenIndex == -1) {
			rparenIndex = getIndexFromToken(child, QMLParser.RPAREN);
			return null;
		}
		if (expression == null) {
			this.expression = ASTExpression.processExpressionChild(child, this);
			return expression;
		}
		if (statement == null) {
			this.statement = ASTStatement.processStatementChild(child, this);
			return statement;
		}
		throw reportExtraChild(child);
	}

	@Override
	boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
		// Only the keyword is added, and false is returned.
		tokens.add(TOKEN_WITH);
		return false;
	}

	@Override
	protected void integrityCheck(boolean strong) {
		super.integrityCheck(strong);
		// Strong mode checks both children as well as all three tokens.
		if (strong) {
			// check tree
			check(expression);
			check(statement);
		}
		// check tokens
		checkToken(getWithTokenIndex(), TOKEN_WITH, strong);
		checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, strong);
		checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, strong);
	}
	

	/**
	 * Requires both expression and statement to be set, since both are used without a null test;
	 * the output has the form "with(expr) body".
	 */
	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder builder) {
		startToSource(ctx, builder);
		builder.append(TOKEN_WITH);
		builder.appendComments(this, lparenIndex);
		// Comments are looked up with the old position before it is replaced by the one returned
		// from append.
		lparenIndex = builder.append(TOKEN_LPAREN);
		expression.toSource(ctx, builder);
		builder.appendComments(this, rparenIndex);
		rparenIndex = builder.append(TOKEN_RPAREN);
		builder.append(" "); //$NON-NLS-1$
		statement.toSource(ctx, builder);
		stopIndex = builder.getTrimmedIndex();
	}

	@Override
	protected boolean isSemicolonAllowed() {
		// with-statement with terminated statement
        // doesn't allow a semicolon
		if (statement == null || statement.isSemicolonAllowed()) {
			// A missing body also allows a semicolon.
			return true;
		}
		return false;
	}

	@Override
	protected boolean matches(ASTElement other) {
		// Any two with statements match, since there is no kind to compare.
		return other instanceof ASTWith;
	}

	@Override
	protected void merge(ASTElement other) {
		final ASTWith otherWith = matches(other) ? (ASTWith) other : null;
		mergeIdentity(otherWith);
		ASTUtils.mergeElement(expression,
				otherWith != null ? otherWith.getExpression() : null);
		ASTUtils.mergeElement(statement,
				otherWith != null ? otherWith.getStatement() : null);
	}

	@Override
	protected final void format(IFormatterContext formatter) {
		final int withIndex = getWithTokenIndex();
		final int lIndex = getLeftParenTokenIndex();
		final int rIndex = getRightParenTokenIndex();
		final ASTExpression expression = getExpression();
		final ASTStatement statement = getStatement();
		// format
		formatter.resolve(withIndex, TOKEN_WITH, lIndex,
				IFormatterContext.Space.SINGLE_SPACE);
		formatter.resolve(lIndex, TOKEN_LPAREN, expression, IFormatterContext.Space.NONE);
		formatter.resolve(expression);
		formatter.resolve(expression, rIndex, IFormatterContext.Space.NONE);
		formatter.resolve(rIndex, TOKEN_RPAREN, statement,
				IFormatterContext.Space.SINGLE_SPACE);
		// format statement separately
		formatter.resolve(statement);
	}

	@Override
	protected void shiftRestPositions(IShiftContext context) {
		// Only the parentheses are shifted, because the keyword position is recomputed from the
		// node's start.
		lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
		rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
	}
	
	/**
	 * @return the 'with' token index
	 */
	protected final int getWithTokenIndex() {
		return getSafeIndex(getStartCharIndex(), TOKEN_WITH);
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
}
