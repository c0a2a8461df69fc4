package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Base type of extra elements, such as parse errors, that are attached to an
 * element of the tree.
 */
public abstract class ASTExtra extends ASTElement {

	@Override
	public abstract ASTExtra duplicate();

	ASTExtra(IQMLParserContext ctx, int type) {
		super(ctx, type);
	}

	protected ASTExtra(ASTExtra elem) {
		super(elem);
	}

	@Override
	ASTElement appendChild(Object obj) {

		assert false;
		return null;
	}

	/**
	 * Returns <code>true</code> if and only if this extra element represents a
	 * parse error.
	 *
	 * @return {@code true}, if this extra element represents a parse error.
	 */
	public abstract boolean isErrorElement();

	// moves this extra to the nearest ancestor whose range encloses it
	final void fitInTree() {
		ASTElement p = getParent();
		while (p != null) {
			// The search begins at the current parent, so an extra that already fits stays where
			// it is; when no ancestor encloses its range, it throws.
			if (p.getStartCharIndex() <= getStartCharIndex() && p.getStopCharIndex() >= getStopCharIndex()) {
				if (p != getParent()) {
					// The extra is detached from its old parent before being added to the
					// enclosing ancestor, so it is never attached twice.
					getParent().removeExtra(this);
					resetParent();
					p.implAddExtra(this);
				}
				return;
			}
			p = p.getParent();
		}

		throw new IllegalStateException("The extra " + this + " does not fit in");
	}
}
