package com.alrarix.tools.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats nanosecond times for display.
 */
public final class TimeFmt {

	/**
	 * From hours down to nanoseconds, largest first; NAMES runs parallel to this array.
	 */
	private static final long[] UNITS = { 3600_000_000_000L, 60_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L, 1L };
	private static final String[] NAMES = { "h", "m", "s", "ms", "us", "ns" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private TimeFmt() {
	}

	/**
	 * A time split into its non-zero units, largest first: 1,500,000 gives "1ms 500us",
	 * 62,000,000,007 gives "1m 2s 7ns", 0 gives "0ns". A negative time is prefixed with "-".
	 */
	public static String toString(long ns) {
		// Handled here because the loop would produce an empty string.
		if (ns == 0) {
			return "0ns"; //$NON-NLS-1$
		}
		StringBuilder result = new StringBuilder();
		long rest = Math.abs(ns);
		for (int i = 0; i < UNITS.length; i++) {
			// Units with a zero count are left out, so there are gaps: 62,000,000,007 gives "1m 2s
			// 7ns".
			long count = rest / UNITS[i];
			rest %= UNITS[i];
			if (count != 0) {
				result.append(result.length() > 0 ? " " : "").append(count).append(NAMES[i]); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (ns < 0) {
			result.insert(0, '-');
		}
		return result.toString();
	}

	/**
	 * A time in seconds with the given number of decimals, rounded half up: 1,234,567,890 with 6
	 * gives "1.234568s".
	 */
	public static String toString(long ns, int decimals) {
		// valueOf(ns, 9) is exactly ns × 10^-9 seconds, and toPlainString avoids exponent
		// notation.
		return BigDecimal.valueOf(ns, 9).setScale(decimals, RoundingMode.HALF_UP).toPlainString() + "s"; //$NON-NLS-1$
	}
}
