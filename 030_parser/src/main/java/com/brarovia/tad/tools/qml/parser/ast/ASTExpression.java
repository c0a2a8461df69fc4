package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;

/**
 * This type is the base type for any element that represents an
 * expression of the QMLParser grammar.
 */
public abstract class ASTExpression extends ASTElement {

	/**
	 * When overriding this operation, subclasses should not call the implementation of this parent hierarchically
	 * but instead call directly the copy-constructor of the associated subclass they have implemented.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public abstract ASTExpression duplicate();

	/**
	 * @return always {@code false}.
	 */
	public boolean isArray() {
		assertReadAccess();
		return false;
	}

	ASTExpression(IQMLParserContext ctx, int type) {
		super(ctx, type);
	}

	protected ASTExpression(ASTExpression ex) {
		super(ex);
	}

	/**
	 * No post processing is needed for this element.
	 *
	 * @return this.
	 */
	@Override
	ASTExpression postProcessing() {
		return this;
	}

	/**
	 * Tokens of type 211 become ASTString, other tokens become ASTSimpleName, and anything that is
	 * neither token nor expression is assumed to be an ASTStatement and wrapped. A null input
	 * throws IllegalArgumentException.
	 */
	static ASTExpression processExpressionChild(Object obj, ASTElement parent) {
		if (obj == null) {
			throw new IllegalArgumentException();
		}
		ASTExpression expr;
		if (obj instanceof CommonToken) {
			if (((CommonToken) obj).getType() == QMLParser.StringLiteral) {
				expr = new ASTString(parent.getContext(), (CommonToken) obj);
			} else {
				expr = new ASTSimpleName(parent.getContext(), (CommonToken) obj);
			}
		} else if (obj instanceof ASTExpression) {
			expr = (ASTExpression) obj;
		} else {
			expr = new ASTStatementExpression((ASTStatement) obj, false); // assures encapsulation if necessary
		}
		// Post-processing may return a different object, for example an ASTQualifiedName, so the
		// parent is set on the result rather than on the input.
		expr = expr.postProcessing();
		expr.setParent(parent);
		return expr;
	}

	/**
	 * Method to identify whether an {@link ASTElement} represents a
	 * JavaScript <code>Expression</code>.
	 * <p>
	 * Formally this is true if and only if the specified element <i>is a instanceof</i>
	 * {@link ASTExpression} and its element type is not 174.
	 *
	 * @param elem the candidate to check
	 * @return {@code true}, if and only if the specified element represents a
	 * valid JavaScript expression.
	 */
	public static boolean isJSExpression(ASTElement elem) {
		// Elements of type 174 are expressions by class but are not counted as JavaScript
		// expressions.
		return elem != null && elem instanceof ASTExpression && elem.getType() != QMLParser.QML_OBJECT;
	}
}
