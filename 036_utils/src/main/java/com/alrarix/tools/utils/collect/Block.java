package com.alrarix.tools.utils.collect;

/**
 * An action applied to one value.
 */
public interface Block<T> {
	/**
	 * Performs the action on one input.
	 */
	void apply(T input);
}
