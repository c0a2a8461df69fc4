/*
 * Models an if statement as a condition, a then statement and an optional else statement, together
 * with the source positions of its '(', ')' and 'else' tokens. The parser passes children and
 * these tokens one at a time to appendChild, which tracks its state through which of the positions
 * are already known. toSource re-emits the text and replaces the token positions with their new
 * places in the builder. shiftRestPositions remaps the positions through a shift context, and
 * format and integrityCheck read them back through getters that report any negative value as -1.
 * getCondClue uses the same positions to tell whether a character index lies inside the condition,
 * before it, or between clauses.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * An if statement ('if (EXPR) STATEMENT else (STATEMENT)?'). Not
 * all sub-elements have to be present during the construction of the AST.
 */
public final class ASTIf extends ASTStatement {

	public static final String TOKEN_IF     = "if";    //$NON-NLS-1$
	public static final String TOKEN_LPAREN = "(";     //$NON-NLS-1$
	public static final String TOKEN_RPAREN = ")";     //$NON-NLS-1$
	public static final String TOKEN_ELSE   = "else";  //$NON-NLS-1$


	private ASTExpression condition = null;
	private ASTStatement thenStat = null;
	private ASTStatement elseStat = null;


	/**
	 * A value of -1 means the token is not yet known. rparenIndex and elseIndex also act as the
	 * state that steers appendChild.
	 */
	private int lparenIndex = -1;
	private int rparenIndex = -1;
	private int elseIndex = -1;


	/**
	 * Returns the condition of this statement.
	 */
	public ASTExpression getCondition() {
		assertReadAccess();
		return this.condition;
	}


	/**
	 * Returns the block that will be evaluated if the condition is true.
	 */
	public ASTStatement getThenStatement() {
		assertReadAccess();
		return this.thenStat;
	}


	/**
	 * Returns the block that will be evaluated if the condition is false.
	 */
	public ASTStatement getElseStatement() {
		assertReadAccess();
		return this.elseStat;
	}


	@Override
	public boolean accept(final ASTVisitor visitor) {
		assertReadAccess();
		switch (visitor.visit(this)) {
		case ABORT:
			return true;
		case SKIP:
			return false;
		default:
		}
		// Visits the condition, then statement and else statement in source order, using the same
		// abort and counter handling as ASTFunction.accept.
		int i = 0;
		if (this.condition != null &&
				((i = this.acceptErrors(visitor, this.condition, i)) < 0 || this.condition.accept(visitor)))
		{
			return true;
		}
		if (this.thenStat != null &&
				((i = this.acceptErrors(visitor, this.thenStat, i)) < 0 || this.thenStat.accept(visitor)))
		{
			return true;
		}
		if (this.elseStat != null &&
				((i = this.acceptErrors(visitor, this.elseStat, i)) < 0 || this.elseStat.accept(visitor)))
		{
			return true;
		}
		if (this.acceptErrors(visitor, null, i) < 0) {
			return true;
		}
		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}
		return false;
	}


	@Override
	public ASTIf duplicate() {
		return new ASTIf(this);
	}


	ASTIf(final IQMLParserContext context, final Token ifToken) {
		super(context, 100);
		// The '(' position is derived from the if token here, so appendChild only has to recognise
		// the ')' and 'else' tokens.
		this.lparenIndex = getIndexFromToken(ifToken, QMLParser.LPAREN);
	}


	private ASTIf(final ASTIf other) {
		super(other);
		// The token positions are copied as plain ints alongside the duplicated children.
		this.lparenIndex = other.lparenIndex;
		this.rparenIndex = other.rparenIndex;
		this.elseIndex = other.elseIndex;
		if (other.condition != null) {
			this.condition = other.condition.duplicate();
			this.condition.setParent(this);
		}
		if (other.thenStat != null) {
			this.thenStat = other.thenStat.duplicate();
			this.thenStat.setParent(this);
		}
		if (other.elseStat != null) {
			this.elseStat = other.elseStat.duplicate();
			this.elseStat.setParent(this);
		}
	}


	/*
	 * IASTElement.appendChild
	 */
	@Override
	ASTElement appendChild(final Object visitorContext) {
		// Until ')' arrives, every other child becomes the condition. Between ')' and 'else',
		// every other child becomes the then statement, and after 'else' exactly one else
		// statement is taken. For 'if (a) b; else c;' the calls receive a, ')', b, 'else', c in
		// that order. The two tokens return null because they create no element.
		if (this.rparenIndex == -1) {
			if (visitorContext instanceof Token && ((Token) visitorContext).getType() == QMLParser.RPAREN) {
				this.rparenIndex = getIndexFromToken(visitorContext, QMLParser.RPAREN);
				return null;
			}
			this.condition = ASTExpression.processExpressionChild(visitorContext, this);
			return this.condition;
		} else if (this.elseIndex != -1) {
			if (this.elseStat == null) {
				this.elseStat = ASTStatement.processStatementChild(visitorContext, this);
				return this.elseStat;
			}
			// A second statement after 'else' is rejected.
			throw reportExtraChild(visitorContext);
		} else {
			if (visitorContext instanceof Token && ((Token) visitorContext).getType() == QMLParser.ELSE) {
				this.elseIndex = getIndexFromToken(visitorContext, QMLParser.ELSE);
				return null;
			}
			this.thenStat = ASTStatement.processStatementChild(visitorContext, this);
			return this.thenStat;
		}
	}


	/*
	 * ASTElement.appendDumpTokens
	 */
	@Override
	boolean appendDumpTokens(final ASTVisitor visitor, final List<String> tokens) {
		// The condition and then statement are dereferenced directly, so this requires both to be
		// present. The children are visited here and true is returned.
		tokens.add(ASTIf.TOKEN_IF);
		this.condition.accept(visitor);
		this.thenStat.accept(visitor);
		if (this.elseStat != null) {
			tokens.add(ASTIf.TOKEN_ELSE);
			this.elseStat.accept(visitor);
		}
		return true;
	}


	/*
	 * IASTElement.integrityCheck
	 */
	@Override
	protected void integrityCheck(final boolean errorTokens) {
		super.integrityCheck(errorTokens);
		// Only the condition and then statement are checked. The 'else' token is always checked
		// with false because the else clause is optional.
		if (errorTokens) {
			this.check(this.condition);
			this.check(this.thenStat);
		}

		checkToken(getIfTokenIndex(), ASTIf.TOKEN_IF, errorTokens);
		checkToken(getLeftParenTokenIndex(), ASTIf.TOKEN_LPAREN, errorTokens);
		checkToken(getRightParenTokenIndex(), ASTIf.TOKEN_RPAREN, errorTokens);
		checkToken(getElseTokenIndex(), ASTIf.TOKEN_ELSE, false);
	}


	/*
	 * ASTElement.toSource
	 */
	@Override
	void toSource(final IQMLParserContext context, final SourceBuilder sb) {
		startToSource(context, sb);
		sb.append(ASTIf.TOKEN_IF);
		sb.append(" ");
		// Comments attached to the old '(' position are written first, then lparenIndex moves to
		// where '(' now lands in the builder; ')' and 'else' are updated the same way.
		sb.appendComments(this, this.lparenIndex);
		this.lparenIndex = sb.getIndex();
		sb.append(ASTIf.TOKEN_LPAREN);
		if (this.condition != null) {
			this.condition.toSource(context, sb);
		}
		sb.appendComments(this, this.rparenIndex);
		this.rparenIndex = sb.getIndex();
		sb.append(ASTIf.TOKEN_RPAREN);
		sb.append(" ");
		if (this.thenStat != null) {
			this.thenStat.toSource(context, sb);
			sb.append(" ");
		}
		if (this.elseStat != null) {
			sb.appendComments(this, this.elseIndex);
			// Without an else statement, elseIndex keeps its previous value.
			this.elseIndex = sb.getIndex();
			sb.append(ASTIf.TOKEN_ELSE);
			sb.append(" ");
			this.elseStat.toSource(context, sb);
		}
		stopIndex = sb.getTrimmedIndex();
	}


	/*
	 * IASTStatement.isSemicolonAllowed
	 */
	@Override
	protected boolean isSemicolonAllowed() {
		// A semicolon may follow only if the statement the if ends with allows one: the else
		// statement if present, otherwise the then statement. With neither present, a semicolon is
		// allowed.
		if (this.elseStat != null) {
			// else clause exists
			return elseStat.isSemicolonAllowed();
		} else if (this.thenStat != null) {
			// has then clause
			return this.thenStat.isSemicolonAllowed();
		}
		// then clause is optional
		return true;
	}


	/*
	 * ASTElement
	 */
	@Override
	protected final boolean matches(final ASTElement diskModel) {
		// Any two if statements match because there is no name to compare. merge then pairs
		// condition with condition, then with then and else with else.
		return diskModel instanceof ASTIf;
	}


	/*
	 * ASTElement
	 */
	@Override
	protected final void merge(final ASTElement diskModel) {
		final ASTIf disk = matches(diskModel) ? (ASTIf) diskModel : null;

		mergeIdentity(disk);
		ASTUtils.mergeElement(this.condition, disk != null ? disk.getCondition() : null);
		ASTUtils.mergeElement(this.thenStat, disk != null ? disk.getThenStatement() : null);
		ASTUtils.mergeElement(this.elseStat, disk != null ? disk.getElseStatement() : null);
	}


	/*
	 * IASTStatement
	 */
	@Override
	protected final void format(final IFormatterContext context) {
		int ifi = getIfTokenIndex();    // Index into the format stream of the 'if' token
		int elsei = getElseTokenIndex();  // Index into the format stream of the 'else' token

		int lparen = getLeftParenTokenIndex();
		int rparen = getRightParenTokenIndex();

		ASTExpression condition  = getCondition();
		ASTStatement thenStatement = getThenStatement();
		ASTStatement elseStatement = getElseStatement();

		context.resolve(ifi, ASTIf.TOKEN_IF, lparen, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(lparen, ASTIf.TOKEN_LPAREN, condition, IFormatterContext.Space.NONE);
		context.resolve(condition);
		context.resolve(condition, rparen, IFormatterContext.Space.NONE);
		context.resolve(rparen, ASTIf.TOKEN_RPAREN, thenStatement, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(thenStatement);
		// The spacing between the then statement and 'else' comes from resolveSemicSingleSpace,
		// given the then statement and whether an else token exists (elsei >= 0).
		context.resolve(thenStatement, elsei, FormatterContext.resolveSemicSingleSpace(thenStatement, elsei >= 0));
		context.resolve(elsei, ASTIf.TOKEN_ELSE, elseStatement, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(elseStatement);
	}


	/*
	 * ASTElement.shiftRestPositions
	 */
	@Override
	protected void shiftRestPositions(final IShiftContext context) {

		// All three positions are resolved every time; an unknown one is passed in as -1 by its
		// getter.
		this.lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
		this.rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
		this.elseIndex = context.resolveStartIndex(getElseTokenIndex(), null);
	}


	/**
	 * Returns the index into the formatting stream of the {@code 'if'} token.
	 */
	protected int getIfTokenIndex() {
		return getSafeIndex(getStartCharIndex(), ASTIf.TOKEN_IF);
	}


	/**
	 * Returns the index into the formatting stream of the left parentheses (i.e. {@code '('}. Returns -1 if this is
	 * unknown.
	 */
	protected int getLeftParenTokenIndex() {
		// Any negative stored value is reported as -1, not only -1 itself.
		return this.lparenIndex < 0 ? -1 : this.lparenIndex;
	}


	/**
	 * Returns the index into the formatting stream of the right parentheses (i.e. {@code ')'}. Returns -1 if this is
	 * unknown.
	 */
	protected int getRightParenTokenIndex() {
		return this.rparenIndex < 0 ? -1 : this.rparenIndex;
	}


	/**
	 * Returns the index into the formatting stream of the {@code 'else'} token. Returns -1 if this is unknown.
	 */
	protected int getElseTokenIndex() {
		return this.elseIndex < 0 ? -1 : this.elseIndex;
	}


	/*
	 * ASTElement.getCondClue
	 */
	@Override
	public int getCondClue(int d) {
		// Returns 1 for an index inside the parentheses. It returns -1 for an index up to '(' or
		// after ')' up to the start of the then statement, and also between the then and else
		// statements; otherwise it returns 0. For 'if (a) b; else c;' at position 0, with '(' at
		// 3, ')' at 5 and b at 7: d=4 and d=5 give 1, while d=3 and d=6 give -1.
		if (d < getStartCharIndex() || d > getStopCharIndex()) {
			return 0;
		}

		if (d > getLeftParenTokenIndex() && d <= getRightParenTokenIndex()) {
			return 1;
		}

		ASTStatement thstmt = getThenStatement();
		ASTStatement elstmt = getElseStatement();

		// Because && binds tighter than ||, the then-statement null check applies only to the
		// after-')' case. An index equal to the then statement's start, or to its stop before the
		// else, still yields -1.
		if (
				// outside the parentheses, before the then statement
				(d <= getLeftParenTokenIndex() || d > getRightParenTokenIndex() && thstmt != null && d <= thstmt.getStartCharIndex()) ||
				// between the then statement and the else statement
		(thstmt != null && d >= thstmt.getStopCharIndex() && elstmt != null && d < elstmt.getStartCharIndex()))
		{
			return -1;
		}

		// In an else-if chain the nested if decides, so an index inside a later condition also
		// yields 1. An index inside a plain then or else statement yields 0.
		if (elstmt instanceof ASTIf) {
			return ((ASTIf) elstmt).getCondClue(d);
		}

		return 0;
	}
}
