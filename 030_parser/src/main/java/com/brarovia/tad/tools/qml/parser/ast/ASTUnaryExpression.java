package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor.State;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * An expression with a single operand, can be a prefix or a postfix
 */
public final class ASTUnaryExpression extends ASTExpression {
	public static final String TOKEN_LPAREN = "("; //$NON-NLS-1$
	public static final String TOKEN_RPAREN = ")"; //$NON-NLS-1$
	
	/** The unary operator */
	protected final String operator;
	/** Is it a prefix unary expression */
	protected boolean isPrefix = true;
	/** The operand of the unary expression */
	protected ASTExpression operand;
	
	/**
	 * Returns the string value of the operator.
	 * 
	 * @return the operator to apply to this expression
	 */
	public final String getOperator() {
		assertReadAccess();
		return operator;
	}
	
	/**
	 * Returns whether this operator is a prefix or a postfix.
	 * 
	 * @return <code>true</code> if it is a prefix operator
	 */
	public final boolean isPrefix() {
		assertReadAccess();
		return isPrefix;
	}
	
	/**
	 * Returns the operand of this unary expression.
	 * 
	 * @return the operand of this unary expression
	 */
	public final ASTExpression getOperand() {
		assertReadAccess();
		return operand;
	}
	
	@Override
	public final boolean accept(final ASTVisitor visitor) {
		assertReadAccess();

		// A SKIP answer returns false so the parent keeps visiting siblings without entering the
		// operand; ABORT returns true to stop the whole walk.
		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		default:
			/* no-op */
		}

		int index = 0;
		if ((operand != null)
				&& (((index = acceptErrors(visitor, operand, index)) < 0) || (operand.accept(visitor)))) {
			return true;
		}
		
		// look for errors after the last child
		if (acceptErrors(visitor, null, index) < 0) {
			return true;
		}
		
		return (visitor.leave(this) == State.ABORT);
	}
	
	@Override
	public final int getStartCharIndex() {
		assertReadAccess();
		// A start of -1 means no position is known yet, so the operand's start is taken and
		// cached; without an operand it stays -1.
		if ((startIndex == -1) && (operand != null)) {
			startIndex = operand.getStartCharIndex();
		}
		return startIndex;
	}
	
	@Override
	public int getStopCharIndex() {
		assertReadAccess();
		// As with the start, an unknown stop falls back to the operand's stop and is cached.
		if ((stopIndex == -1) && (operand != null)) {
			stopIndex = operand.getStopCharIndex();
		}
		return stopIndex;
	}
	
	@Override
	public ASTUnaryExpression duplicate() {
		return new ASTUnaryExpression(this);
	}
	
	ASTUnaryExpression(final IQMLParserContext context, final Token token) {
		this(context, token.getType(), token.getText());
	}
	
	ASTUnaryExpression(final IQMLParserContext context, final int tokenType, final String text) {
		super(context, tokenType);
		
		operator = text;
		operand = null;
	}
	
	private ASTUnaryExpression(final ASTUnaryExpression elem) {
		super(elem);
		
		operator = elem.operator;
		isPrefix = elem.isPrefix;
		if (elem.operand != null) {
			// The operand is deep-copied and reparented so the copy never shares children with the
			// source tree.
			operand = elem.operand.duplicate();
			operand.setParent(this);
		}
	}
	
	@Override
	ASTElement appendChild(final Object obj) {
		if (operand == null) {
			// Only one child is accepted; a second one is reported as an extra child.
			return (operand = processExpressionChild(obj, this));
		}
		throw reportExtraChild(obj);
	}

	@Override
	ASTExpression postProcessing() {
		/* A minus applied to a number literal is turned into a negative number literal */
		if ("-".equals(operator) && (operand instanceof ASTNumber)) { //$NON-NLS-1$
			// The operand is detached because the negated number replaces this node in the tree.
			operand.resetParent();
			return ((ASTNumber)operand).negate(startIndex);
		}
		if (operand != null) {
			// The operator comes first when this node starts before its operand, e.g. start 4 with
			// operand start 5 gives a prefix.
			isPrefix = (getStartCharIndex() < operand.getStartCharIndex());
		}

		return this;
	}

	@Override
	String getValueAsString() {
		// Type 148 is rendered as a pair of parentheses rather than by its operator text.
		return ((type == QMLParser.PAREXPR) ? TOKEN_LPAREN + TOKEN_RPAREN : operator);
	}

	@Override
	protected void integrityCheck(final boolean isStrict) {
		super.integrityCheck(isStrict);

		check(operator);
		if (isStrict) {
			// A missing operand is only an integrity error in strict mode.
			check(operand);
		}
		if (getType() == QMLParser.PAREXPR) {
			checkToken(getSafeIndex(getStartCharIndex(), TOKEN_LPAREN), TOKEN_LPAREN, isStrict);
			checkToken(getSafeIndex(getStopCharIndex() - 1, TOKEN_RPAREN), TOKEN_RPAREN, isStrict);
		} else {
			checkToken(getOperatorTokenIndex(), operator, isStrict);
		}
	}

	@Override
	void toSource(final IQMLParserContext ctx, final SourceBuilder sb) {
		startToSource(ctx, sb);
		
		// Type 148 wraps the operand in parentheses; this branch assumes the operand is not null.
		if (getType() == QMLParser.PAREXPR) {
			sb.append(TOKEN_LPAREN);
			operand.toSource(ctx, sb);
			sb.append(TOKEN_RPAREN);
		} else if (isPrefix) {
			sb.append(operator);
			if (operand != null) {
				operand.toSource(ctx, sb);
			}
		} else {
			if (operand != null) {
				operand.toSource(ctx, sb);
			}
			sb.append(operator);
		}
		
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected boolean matches(final ASTElement element) {
		if (element instanceof ASTUnaryExpression) {
			final ASTUnaryExpression old = (ASTUnaryExpression)element;
			return ASTUtils.equals(operator, old.operator);
		}
		return false;
	}
	
	@Override
	protected void merge(final ASTElement element) {
		final ASTUnaryExpression old = matches(element) ? (ASTUnaryExpression)element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(operand, (old != null) ? old.getOperand() : null);
	}
	
	protected int getOperatorTokenIndex() {
		if (isPrefix) {
			return getStartCharIndex();
		} 
		// For a postfix operator the token ends at the node's stop, e.g. stop 10 with "++" gives
		// index 8.
		return getStopCharIndex() - operator.length();
	}

	@Override
	boolean appendDumpTokens(final ASTVisitor visitor, final List<String> tokens) {
		if ("delete".equals(operator) || "typeof".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$
			tokens.add(operator); // keyword operators are dumped as tokens
		}
		return false;
	}
	
	@Override
	protected final void format(final IFormatterContext fc) {
		if (getType() == QMLParser.PAREXPR) {
			/* (...) */
			
			int index = getSafeIndex(getStartCharIndex(), TOKEN_LPAREN);
			fc.resolve(index, TOKEN_LPAREN, operand, Space.NONE);
			fc.resolve(operand);

			index = getSafeIndex(getStopCharIndex() - 1, TOKEN_RPAREN);
			// No space is left between the operand and the closing parenthesis.
			fc.resolve(operand, index, Space.NONE);
		} else {
			final int operatorIndex = getOperatorTokenIndex();
			final String operator = getOperator();
			final ASTExpression operand = getOperand();
			
			// Without a known operator position or operand there is nothing to lay out.
			if ((operatorIndex == -1) || (operand == null)) {
				return;
			}
			
			// Position is compared again here instead of reading isPrefix, so the layout follows
			// the actual source order.
			if (operatorIndex <= operand.getStartCharIndex()) {
				/* prefix */
				
				fc.resolve(operatorIndex, operator, operand, Space.SINGLE_SPACE);
				fc.resolve(operand);
			} else {
				/* postfix */
				
				fc.resolve(operand);
				fc.resolve(operand, operatorIndex, Space.SINGLE_SPACE);
			}
		}
	}
}
