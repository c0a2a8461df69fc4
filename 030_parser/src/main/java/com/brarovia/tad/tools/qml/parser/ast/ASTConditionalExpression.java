/*
 * Models a ternary "condition ? then : else" expression in the QML syntax tree. The parser
 * constructor records the '?' token offset, then appendChild fills the condition, the then-branch,
 * the ':' offset and the else-branch in that order as children arrive. Visiting, copying, merging,
 * source output and formatting all handle the three operands in condition, then, else order. The
 * '?' and ':' offsets live in questionIndex and colonIndex, which toSource and shiftRestPositions
 * overwrite with new positions.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.Token;

/**
 * AST node class representing a conditional expression.
 * 
 *
 */
public final class ASTConditionalExpression extends ASTExpression {

	public static final String TOKEN_QUESTION = "?";
	public static final String TOKEN_COLON = ":";

	protected ASTExpression condition;
	protected ASTExpression thenExpr;
	protected ASTExpression elseExpr;

	/**
	 * Returns the test expression
	 * 
	 * @return the condition
	 */
	public ASTExpression getCondition() {
		assertReadAccess();
		return condition;
	}

	/**
	 * Returns the expression evaluated if the test is true
	 * 
	 * @return the thenExpr
	 */
	public ASTExpression getThenExpression() {
		assertReadAccess();
		return thenExpr;
	}

	/**
	 * Returns the expression evaluated if the test is false
	 * 
	 * @return the elseExpr
	 */
	public ASTExpression getElseExpression() {
		assertReadAccess();
		return elseExpr;
	}

	@Override
	public boolean accept(final ASTVisitor visitor) {
		assertReadAccess();
		// SKIP returns false so the caller keeps walking siblings without entering this node's
		// operands; ABORT returns true, which every caller up the tree passes on to stop the walk.
		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		}

		// The value returned by each acceptErrors call is fed into the next one; a negative value
		// ends the walk with true, just like an operand whose accept returns true.
		int index = 0;

		if (condition != null) {
			index = acceptErrors(visitor, condition, index);
			if (index < 0 || condition.accept(visitor)) {
				return true;
			}
		}

		if (thenExpr != null) {
			index = acceptErrors(visitor, thenExpr, index);
			if (index < 0 || thenExpr.accept(visitor)) {
				return true;
			}
		}

		if (elseExpr != null) {
			index = acceptErrors(visitor, elseExpr, index);
			if (index < 0 || elseExpr.accept(visitor)) {
				return true;
			}
		}

		// One last acceptErrors call with no child runs after the final operand; a negative result
		// aborts before leave is reached.
		if (acceptErrors(visitor, null, index) < 0) {
			return true;
		}

		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}

		return false;
	}

	@Override
	public int getStartCharIndex() {
		assertReadAccess();
		// The start offset is taken from the condition the first time it is needed and cached; it
		// stays -1 while the condition is null.
		if (startIndex == -1 && condition != null) {
			startIndex = condition.getStartCharIndex();
		}
		return startIndex;
	}

	@Override
	public int getStopCharIndex() {
		assertReadAccess();
		// The stop offset is taken from the else-branch in the same lazy way.
		if (stopIndex == -1 && elseExpr != null) {
			stopIndex = elseExpr.getStopCharIndex();
		}
		return stopIndex;
	}

	@Override
	public ASTConditionalExpression duplicate() {
		return new ASTConditionalExpression(this);
	}

	/**
	 * AST parser constructor, expected indexes (starting from 0): 0 - condition
	 * expression, 1 - then expression, 2 - ':' token, 3 - else expression
	 * 
	 * @param context
	 * @param parentElement the '?' token
	 */
	ASTConditionalExpression(final IQMLParserContext context,
			final Token parentElement) {
		super(context, 180);
		// The '?' token that roots this node is expected to be QMLParser.QUE.
		this.questionIndex = getIndexFromToken(parentElement,
				QMLParser.QUE);
	}

	/**
	 * Copy constructor
	 * 
	 * @param elem
	 */
	private ASTConditionalExpression(final ASTConditionalExpression elem) {
		super(elem);
		questionIndex = elem.questionIndex;
		colonIndex = elem.colonIndex;
		// Each operand is duplicated and reparented, so the copy shares no child nodes with the
		// source.
		if (elem.condition != null) {
			condition = elem.condition.duplicate();
			condition.setParent(this);
		}
		if (elem.thenExpr != null) {
			thenExpr = elem.thenExpr.duplicate();
			thenExpr.setParent(this);
		}
		if (elem.elseExpr != null) {
			elseExpr = elem.elseExpr.duplicate();
			elseExpr.setParent(this);
		}
	}

	@Override
	ASTElement appendChild(final Object child) {
		// Children arrive in parser order. For example, child 2 is the ':' token and is kept only
		// as an offset, so null is returned and no child element is created, while a fifth child
		// throws.
		switch (getChildIndex()) {
		case 0:
			return condition = processExpressionChild(child, this);

		case 1:
			return thenExpr = processExpressionChild(child, this);

		case 2:
			colonIndex = getIndexFromToken(child, QMLParser.COLON);
			return null;

		case 3:
			return elseExpr = processExpressionChild(child, this);

		default:
			throw reportExtraChild(child);
		}
	}

	@Override
	protected void integrityCheck(final boolean strictCheck) {
		super.integrityCheck(strictCheck);
		// Operands are required only in strict mode, but the token checks always run and receive
		// the same flag.
		if (strictCheck) {
			check(condition);
			check(thenExpr);
			check(elseExpr);
		}

		checkToken(getQuestionTokenIndex(), TOKEN_QUESTION, strictCheck);
		checkToken(getColonTokenIndex(), TOKEN_COLON, strictCheck);
	}

	@Override
	void toSource(final IQMLParserContext context, final SourceBuilder sb) {
		startToSource(context, sb);

		// All three operands are dereferenced without null checks, so this needs a complete node.
		condition.toSource(context, sb);

		// Comments are looked up with the old '?' offset before the next line replaces it with the
		// offset in the new output.
		sb.appendComments(this, questionIndex);
		sb.append(" ");
		questionIndex = sb.append(TOKEN_QUESTION);
		sb.append(" ");

		thenExpr.toSource(context, sb);

		sb.append(" ");

		// The old colon offset is likewise read for comments before append returns the new one.
		sb.appendComments(this, colonIndex);
		colonIndex = sb.append(TOKEN_COLON);
		sb.append(" ");

		elseExpr.toSource(context, sb);

		stopIndex = sb.getTrimmedIndex();
	}
	
    @Override
    protected final boolean matches(final ASTElement element) {
        return element instanceof ASTConditionalExpression;
    }

    @Override
    protected final void merge(final ASTElement element) {
        // When the element is not a conditional expression, every operand is merged against null.
        final ASTConditionalExpression old = matches(element) ? (ASTConditionalExpression)element : null;
        mergeIdentity(old);

        ASTUtils.mergeElement(condition, old != null ? old.getCondition() : null);
        ASTUtils.mergeElement(thenExpr, old != null ? old.getThenExpression() : null);
        ASTUtils.mergeElement(elseExpr, old != null ? old.getElseExpression() : null);
    }
    
    @Override    
    protected final void format(final IFormatterContext context) {
        final int qt = getQuestionTokenIndex();
        final int ct = getColonTokenIndex();
        
        ASTExpression condition = this.getCondition();
        ASTExpression thenExpr = this.getThenExpression();
        ASTExpression elseExpr = this.getElseExpression();
        
        // Each operand is resolved, then a single space is required on both sides of '?' and ':'.
        context.resolve(condition);
        context.resolve(condition, qt, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(qt,TOKEN_QUESTION, thenExpr, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(thenExpr);
        context.resolve(thenExpr, ct, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(ct,TOKEN_COLON, elseExpr, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(elseExpr);
    }

    @Override
    protected void shiftRestPositions(IShiftContext context) {
    	// Unset offsets are passed on as -1.
    	questionIndex = context.resolveStartIndex(getQuestionTokenIndex(), null);
    	colonIndex = context.resolveStartIndex(getColonTokenIndex(), null);
    }

    
	protected int getQuestionTokenIndex() {
		// Any negative offset is normalized to -1.
		return questionIndex < 0 ? -1 : questionIndex;
	}

	protected int getColonTokenIndex() {
		return colonIndex < 0 ? -1 : colonIndex;
	}

	protected int questionIndex = -1;
	protected int colonIndex = -1;

}
