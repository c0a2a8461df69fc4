package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.parser.TextRange;

/**
 * A signal handler binding of a component
 */
public interface ISignal extends IAtom, IValueOwner {

	/**
	 * @return {@link ISignalInfo} instance
	 */
	ISignalInfo getSignalInfo();

	/**
	 * @return the {@link IComponent} this {@link ISignal} belongs to
	 */
	IComponent getOwner();

	/**
	 * Flag for this handler itself; the hierarchy flag also covers its block value.
	 */
	IFlag getDirectFlag();

	IFlag getHierarchyFlag();

	/**
	 * @return {@link IBlockValue} instance
	 *
	 * @see #setEmptyBlockValue()
	 */
	IBlockValue getBlockValue();

	/**
	 * Get value textRange from {@link #getBlockValue()}
	 */
	TextRange getValueTextRange();

	/**
	 * Removes the binding
	 */
	void resetValue();

	/**
	 * Replaces the binding with an empty block value.
	 */
	void setEmptyBlockValue();

}
