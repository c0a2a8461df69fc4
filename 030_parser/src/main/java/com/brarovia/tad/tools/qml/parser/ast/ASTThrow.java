/*
 * Models a throw statement whose single child is the expression being thrown. The parser appends
 * that expression once, and the node can then be visited, duplicated, checked, merged, formatted
 * or written back as the keyword, a space and the expression. Unlike switch and try it stores no
 * token offsets, since the keyword offset is found from the node's start.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.List;

/**
 * AST element presenting 'throw' statement.<br>
 * Syntax is as in example below:<pre>
 * throw expr; 
 * </pre>
 */
public final class ASTThrow extends ASTStatement {

	/**
	 * static element keyword 'throw'
	 */
	public static final String TOKEN_THROW = "throw";
	
	/**
	 * Expression whose value is evaluated and thrown. 
	 */
	protected ASTExpression exception;

	/**
	 * Gets exception expression.
	 * 
	 * @return exception expression
	 */
	public final ASTExpression getException() {
		assertReadAccess();
		return this.exception;
	}

	@Override
	public final boolean accept(ASTVisitor visitor) {
		assertReadAccess();
		switch(visitor.visit(this)) {
		case ABORT:
			return true;
		case SKIP:
			return false;
		}
		int childIndex = 0;

		// Error nodes placed before the expression are visited first; a negative index or an
		// aborting child ends the traversal with true.
		if (this.exception != null && ((childIndex = acceptErrors(visitor, this.exception, childIndex)) < 0 || this.exception.accept(visitor))) {
			return true;
		}

		// Possibly some errors left at the end...
		if(acceptErrors(visitor, null, childIndex) < 0) {
			return true;
		}
		
		return visitor.leave(this) == ASTVisitor.State.ABORT;
	}

	@Override
	public ASTThrow duplicate() {
		return new ASTThrow(this);
	}

	ASTThrow(final IQMLParserContext context) {
		super(context, 109);
	}

	/**
	 * Copy constructor
	 * @param that
	 */
	private ASTThrow(final ASTThrow that) {
		super(that);

		if (that.exception != null) {
			// The thrown expression is duplicated and reparented, so the copy owns its own
			// subtree.
			this.exception = that.exception.duplicate();
			this.exception.setParent(this);
		}
	}

	@Override
	ASTElement appendChild(final Object child) {
		// Only the first child becomes the thrown expression; any later child is reported as
		// extra.
		if(this.exception == null) {
			return (this.exception = ASTExpression.processExpressionChild(child, this));
		}
		throw reportExtraChild(child);
	}
	
	@Override
	boolean appendDumpTokens(ASTVisitor visitor, final List<String> tokens) {
		tokens.add(TOKEN_THROW);
		return false;
	}
	

	@Override
	protected boolean isSemicolonAllowed() {
		// A throw statement may end with a semicolon, unlike switch and try.
		return true;
	}

	@Override
	protected boolean matches(ASTElement other) {
		return other instanceof ASTThrow;
	}
	
	@Override
	protected void integrityCheck(boolean complete) 
	{
		super.integrityCheck(complete);
		// The expression is checked whether or not the tree is complete, and the keyword check
		// receives the caller's flag.
		check(this.exception);
		checkToken(getThrowTokenIndex(), TOKEN_THROW, complete);
	}


	@Override
	void toSource(IQMLParserContext context, SourceBuilder builder) {
		startToSource(context, builder);

		builder.append(TOKEN_THROW);
		// The separating space is written here, so the keyword never runs into the expression
		// text.
		builder.append(" ");
		this.exception.toSource(context, builder);

		this.stopIndex = builder.getTrimmedIndex();
	}

	@Override
	protected void merge(ASTElement fromElement)
	{
		// A non-throw source element merges the identity and the expression against null.
		ASTThrow old = matches(fromElement) ? (ASTThrow)fromElement : null;
		mergeIdentity(old);

		ASTUtils.mergeElement(exception, old != null ? old.getException() : null);
	}
	
	@Override
	protected final void format(IFormatterContext context)
	{
		int ti = getThrowTokenIndex();
		ASTExpression exp = getException();
		
		// One space is kept between the keyword and the expression.
		context.resolve(ti, TOKEN_THROW, exp, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(exp);
	}
	
	protected final int getThrowTokenIndex() {
		return getSafeIndex(this.getStartCharIndex(), TOKEN_THROW);
	}
}
