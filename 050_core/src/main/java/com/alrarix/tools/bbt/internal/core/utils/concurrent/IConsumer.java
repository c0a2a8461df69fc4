package com.alrarix.tools.bbt.internal.core.utils.concurrent;

/**
 * Receives the items that a producer finds, one at a time.
 */
public interface IConsumer<T> {

	/**
	 * Called once for each item found; FileFinder calls it during the walk itself.
	 */
	void consume(T item);
}
