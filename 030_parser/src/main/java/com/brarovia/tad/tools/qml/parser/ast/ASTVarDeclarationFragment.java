/*
 * Models one entry of a `var` statement, either `name` or `name = value`. appendChild fills two
 * slots by child position, the simple name first and the optional initializer second, and reports
 * any extra child. assignIndex holds the position of the `=` token. It is read from the parse
 * token at construction, rewritten by toSource when the source is regenerated, and moved by
 * shiftRestPositions. All readers go through getAssignTokenIndex, which collapses any negative
 * value to -1. accept, merge and format each process the name before the initializer.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor.State;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.Token;

/**
 * A variable declaration
 */
public final class ASTVarDeclarationFragment extends ASTElement {
	public static final String TOKEN_ASSIGN = "="; //$NON-NLS-1$
	
	/** The name of the variable */
	private ASTSimpleName varName;
	/** The initial value of the variable */
	private ASTExpression initValue;
	private int assignIndex = -1;
	
	/**
	 * Returns the simple name of the variable.
	 * 
	 * @return the simple name of the variable.
	 */
	public ASTSimpleName getVariableName() {
		assertReadAccess();
		return varName;
	}
	
	/** 
	 * Returns the initial value of the variable.
	 * 
	 * @return the initial value of the variable or <code>null</code> if not defined.
	 */
	public ASTExpression getInitValue() {
		assertReadAccess();
		return initValue;
	}
	
	@Override
	public boolean accept(final ASTVisitor visitor) {
		assertReadAccess();

		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		default:
			/* no-op */
		}

		int index = 0;
		if ((varName != null) && (((index = acceptErrors(visitor, varName, index)) < 0) || (varName.accept(visitor)))) {
			return true;
		}
		if ((initValue != null) && (((index = acceptErrors(visitor, initValue, index)) < 0) || (initValue.accept(visitor)))) {
			return true;
		}
		
		// look for errors after the last child
		if (acceptErrors(visitor, null, index) < 0) {
			return true;
		}

		return (visitor.leave(this) == State.ABORT);
	}
	
	@Override
	public ASTVarDeclarationFragment duplicate() {
		return new ASTVarDeclarationFragment(this);
	}
	
	ASTVarDeclarationFragment(final IQMLParserContext context, final Token token) {
		super(context, 112);
		if (token != null) {
			// Only the position of the token's ASSIGN part is kept; without a token the index
			// stays -1.
			assignIndex = getIndexFromToken(token, QMLParser.ASSIGN);
		}
	}

	private ASTVarDeclarationFragment(final ASTVarDeclarationFragment frag) {
		super(frag);

		assignIndex = frag.assignIndex;
		if (frag.varName != null) {
			varName = frag.varName.duplicate();
			varName.setParent(this);
		}
		if (frag.initValue != null) {
			initValue = frag.initValue.duplicate();
			initValue.setParent(this);
		}
	}
	
	@Override
	ASTElement appendChild(final Object obj) {
		// getChildIndex selects the slot; if that slot is already filled, the switch breaks and
		// the child is reported as extra.
		switch (getChildIndex()) {
		case 0:
			if (varName == null) {
				return (varName = ASTSimpleName.processChild(obj, this));
			}
			break;
		case 1:
			if (initValue == null) {
				return (initValue = ASTExpression.processExpressionChild(obj, this));
			}
			break;
		default:
			/* no-op */
		}
		throw reportExtraChild(obj);
	}
	
	@Override
	protected void integrityCheck(final boolean isStrict) {
		super.integrityCheck(isStrict);

		if (isStrict) {
			check(varName);
		}
		// The `=` is checked strictly only when an initializer exists, because a bare `var x` has
		// no `=` token.
		checkToken(getAssignTokenIndex(), TOKEN_ASSIGN, isStrict && (initValue != null));
	}
	
	@Override
	void toSource(final IQMLParserContext ctx, final SourceBuilder sb) {
		startToSource(ctx, sb);
		if (varName != null) {
			varName.toSource(ctx, sb);
		}
		if (initValue != null) {
			// Comments anchored at the old `=` position are written first, and assignIndex is then
			// replaced by the position sb.append returns for the new `=`.
			sb.appendComments(this, assignIndex);
			assignIndex = sb.append(TOKEN_ASSIGN);
			initValue.toSource(ctx, sb);
		}
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected final boolean matches(final ASTElement element) {
		return (element instanceof ASTVarDeclarationFragment); 
	}

	@Override
	protected final void merge(final ASTElement element) {
		final ASTVarDeclarationFragment old = matches(element) ? (ASTVarDeclarationFragment)element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(varName, (old != null) ? old.getVariableName() : null);
		ASTUtils.mergeElement(initValue, (old != null) ? old.getInitValue() : null);
	}

	@Override
	protected final void format(final IFormatterContext fc) {
		final ASTSimpleName variableName = getVariableName();
		final ASTExpression initValue = getInitValue();
		final int assignIndex = getAssignTokenIndex();

		fc.resolve(variableName);
		// A single space is placed on each side of `=`.
		fc.resolve(variableName, assignIndex, Space.SINGLE_SPACE);
		fc.resolve(assignIndex, TOKEN_ASSIGN, initValue, Space.SINGLE_SPACE);
		fc.resolve(initValue);
	}

	@Override
	protected void shiftRestPositions(final IShiftContext sc) {
		// The `=` position is moved along with the rest of the source.
		assignIndex = sc.resolveStartIndex(getAssignTokenIndex(), null);
	}
	
	public final int getAssignTokenIndex(){
		// Any negative stored value is reported as -1, so -5 becomes -1, and callers test only for
		// -1.
		return (assignIndex < 0) ? -1 : assignIndex;
	}
}
