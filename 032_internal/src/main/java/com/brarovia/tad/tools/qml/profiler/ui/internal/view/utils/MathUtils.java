package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

import java.math.BigInteger;

/**
 * Math helper
 * 
 */
public class MathUtils {

	/**
	 * Constructor (hide default Constructor)
	 */
	private MathUtils() {
		throw new AssertionError();
	}

	/**
	 * Compute the maximum of int values.
	 * 
	 * @param numbers
	 *            Values to compare.
	 * @return The bigest value in the collection.
	 */
	static public int max(final int... numbers) {
		// With no arguments the result is Integer.MIN_VALUE.
		int max = Integer.MIN_VALUE;
		for (final int value : numbers) {
			max = (value > max ? value : max);
		}
		return max;
	}

	/** BigInteger value for the long upper boundary {@link Long#MAX_VALUE}. */
	private static BigInteger BI_LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

	/**
	 * Convert long Java type to a logical unsigned.
	 * 
	 * @param value
	 *            Value to covert.
	 * @return The unsigned represented as a big integer.
	 */
	static public BigInteger ulongFromLong(final long value) {
		if (value >= 0) {
			return BigInteger.valueOf(value);
		}
		// For a negative value v, v + MAX + 1 equals v + 2^64 - MAX - 1, which lies in 0..MAX without
		// overflow. Adding MAX + 1 back yields v + 2^64. Example: -1 gives MAX + MAX + 1 = 2^64 - 1.
		final long val = value + Long.MAX_VALUE + 1;
		return BigInteger.valueOf(val).add(BI_LONG_MAX).add(BigInteger.ONE);
	}
}
