package com.alrarix.tools.utils;

/**
 * Number formatting.
 */
public final class Fmt {

	private Fmt() {
	}

	/** A value in hexadecimal with a "0x" prefix, zero-padded to at least the given number of digits. */
	public static String toHex(int digits, long value) {
		// Negative values come out as 16 two's-complement digits: -1 gives "0xffffffffffffffff".
		StringBuilder hex = new StringBuilder(Long.toHexString(value));
		// Pads only; longer values are never cut.
		while (hex.length() < digits) {
			hex.insert(0, '0');
		}
		return hex.insert(0, "0x").toString(); //$NON-NLS-1$
	}
}
