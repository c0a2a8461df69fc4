package com.alrarix.tools.utils.collect;

/**
 * A function of two arguments.
 */
public interface BinaryFunction<A, B, R> {
	/**
	 * Applies the function to two arguments.
	 */
	R apply(A first, B second);
}
