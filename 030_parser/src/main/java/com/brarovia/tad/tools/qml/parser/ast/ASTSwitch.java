/*
 * Models a switch statement as a syntax-tree node that holds one switch expression, one list of
 * case clauses, and the character offsets of its two parentheses. The parser builds the node
 * through the package-private constructor, which records the left parenthesis. It then feeds
 * children one at a time to appendChild. After that the node can be visited, duplicated, checked,
 * merged with an earlier tree, formatted or written back out as source. toSource and
 * shiftRestPositions both rewrite the stored parenthesis offsets, while the offset of the switch
 * keyword is derived from the node's start.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * AST element presenting 'switch' statement.<pre>
 * "switch (" Expression ')' CaseClauses
 * </pre>
 */
public final class ASTSwitch extends ASTStatement {

	public static final String TOKEN_SWITCH = "switch";
	public static final String TOKEN_LPAREN = "(";
	public static final String TOKEN_RPAREN = ")";
	
	/**
	 * The expression to switch by.
	 */
	private ASTExpression expression;
	
	/**
	 * The list of cases.
	 */
	private ASTList<ASTCase> caseClauses;
	
	
	// Only used to keep tokens
	private int lparenIndex = -1;
	private int rparenIndex = -1;
	
	/**
	 * Gets the expression to switch by
	 * @return
	 */
	public ASTExpression getExpression() {
		assertReadAccess();
		return expression;
	}
	
	/**
	 * Gets the list of cases
	 * @return
	 */
	public ASTList<ASTCase> getCaseClauses() {
		assertReadAccess();
		return caseClauses;
	}

	@Override
	public boolean accept(ASTVisitor visitor) {
		assertReadAccess();
		// ABORT ends the whole traversal at once by returning true; SKIP returns false without
		// visiting the children and without calling leave.
		switch(visitor.visit(this)) {
		case ABORT:
			return true;
		case SKIP:
			return false;
		}
		
		// childIndex is threaded through acceptErrors so that error nodes lying among the children
		// are visited in position; a negative result means the visitor aborted.
		int childIndex = 0;
		
		if(expression != null && ((childIndex = acceptErrors(visitor, this.expression, childIndex))<0 || this.expression.accept(visitor))) {
			return true;
		}
		if(caseClauses != null && ((childIndex = acceptErrors(visitor, this.caseClauses, childIndex))<0 || this.caseClauses.accept(visitor))) {
			return true;
		}
		
		// Possibly some errors left at the end...
		if(acceptErrors(visitor, null, childIndex) < 0) {
			return true;
		}
		
		// Only an ABORT from leave is reported upward; any other state lets the parent continue
		// its own traversal.
		return visitor.leave(this) == ASTVisitor.State.ABORT;
	}

	@Override
	public ASTSwitch duplicate() {
		return new ASTSwitch(this);
	}

	ASTSwitch(IQMLParserContext context, Token lparen) {
		super(context, 108);
		
		this.lparenIndex = getIndexFromToken(lparen, QMLParser.LPAREN);
	}

	/**
	 * Copy constructor
	 * 
	 * @param that
	 */
	private ASTSwitch(final ASTSwitch that) {
		// Deep copy: each child is duplicated and reparented to the new node, so the copy shares
		// no child with the source tree, while the offsets are plain ints taken over as they are.
		super(that);
		this.lparenIndex = that.lparenIndex;
		this.rparenIndex = that.rparenIndex;

		if (that.expression != null) {
			this.expression = that.expression.duplicate();
			this.expression.setParent(this);
		}
		if (that.caseClauses != null) {
			this.caseClauses = that.caseClauses.duplicate();
			this.caseClauses.setParent(this);
		}
	}
		
	@Override
	ASTElement appendChild(Object child) {
		// Children arrive in a fixed order: slot 0 is the closing-parenthesis token, slot 1 the
		// switch expression and slot 2 the case list. A token child returns null because it adds
		// no element. A slot that is already filled, or any slot past 2, is reported as an extra
		// child.
		switch(getChildIndex()) {
		case 0: 
			if(rparenIndex == -1) {
				rparenIndex = getIndexFromToken(child, QMLParser.RPAREN);
				return null;
			}
			break;
			
		case 1: 
			if(expression == null) {
				return (expression = ASTExpression.processExpressionChild(child, this));
			}
			break;
		
		case 2:
			if(caseClauses == null) {
				return (caseClauses = (ASTList<ASTCase>)ASTElement.processChild(child, this));
			}
			break;
		}
		throw reportExtraChild(child);
	}

	@Override
	boolean appendDumpTokens(ASTVisitor dump, List<String> tokens) {
		// Only the keyword is added, and returning false leaves the children to the dump instead
		// of walking them here.
		tokens.add(TOKEN_SWITCH);
		return false;
	}
	
	@Override
	protected void integrityCheck(boolean complete)
	{
		super.integrityCheck(complete);
		// Children are checked only for a complete tree, while the three token offsets are checked
		// in either case with the same flag.
		if(complete) {
			check(expression);
			check(caseClauses);
		}
		checkToken(getSwitchTokenIndex(), TOKEN_SWITCH, complete);
		checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, complete);
		checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, complete);
	}

	@Override
	void toSource(IQMLParserContext context, SourceBuilder builder) {
		startToSource(context, builder);
		
		builder.append(TOKEN_SWITCH);
		builder.appendComments(this, lparenIndex);
		// The offset is read before the append, so it points at the new '(' in the regenerated
		// text; comments kept at the old offset are emitted first.
		lparenIndex = builder.getIndex();
		builder.append(TOKEN_LPAREN);

		
		if(expression != null) {
			expression.toSource(context, builder);
		}
		
		builder.appendComments(this, rparenIndex);
		rparenIndex = builder.getIndex();
		builder.append(TOKEN_RPAREN);
		
		if(caseClauses != null) {
			caseClauses.toSource(context, builder);
		}
		this.stopIndex = builder.getTrimmedIndex();
	}
	
	@Override
	protected boolean isSemicolonAllowed() {
		// A switch statement takes no trailing semicolon, unlike throw.
		return false;
	}

	@Override
	protected final boolean matches(ASTElement other) {
		return other instanceof ASTSwitch;
	}

	@Override
	protected final void merge(ASTElement fromElement)
	{
		// A source element that is not a switch gives a null old node, so the identity and both
		// children are merged against null.
		ASTSwitch old = matches(fromElement) ? (ASTSwitch)fromElement : null;
		
		mergeIdentity(old);
		ASTUtils.mergeElement(expression, old != null ? old.getExpression() : null);
		ASTUtils.mergeElement(caseClauses, old != null ? old.getCaseClauses() : null);
	}

	@Override
	protected final void format(IFormatterContext context)
	{
		int si = getSwitchTokenIndex();
		int li = getLeftParenTokenIndex();
		int ri = getRightParenTokenIndex();
		
		ASTExpression exp = getExpression();
		ASTList<ASTCase> cases = getCaseClauses();
		
		// Spacing: one space after switch and after ')', and none between the parentheses and the
		// expression.
		context.resolve(si, TOKEN_SWITCH, li, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(li, TOKEN_LPAREN, exp, IFormatterContext.Space.NONE);
		context.resolve(exp);
		context.resolve(exp, ri, IFormatterContext.Space.NONE);
		context.resolve(ri, TOKEN_RPAREN, cases, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(cases);
	}
	
	@Override
	protected void shiftRestPositions(IShiftContext context) {
		// Only the parenthesis offsets are stored, so only they need re-resolving; the keyword
		// offset follows from the start index.
		lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
		rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
	}
	
	protected final int getSwitchTokenIndex() {
		return getSafeIndex(getStartCharIndex(), TOKEN_SWITCH);
	}
	
	protected final int getLeftParenTokenIndex() {
		// Any negative stored value is reported as -1.
		return lparenIndex < 0 ? -1 : lparenIndex;
	}
	
	protected final int getRightParenTokenIndex() {
		return rparenIndex < 0 ? -1 : rparenIndex;
	}
}
