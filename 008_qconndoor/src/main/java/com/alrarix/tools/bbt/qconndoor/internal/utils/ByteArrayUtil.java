package com.alrarix.tools.bbt.qconndoor.internal.utils;

/**
 * Conversions of the unsigned fields read from frames.
 */
public final class ByteArrayUtil {

	private ByteArrayUtil() {
	}

	/** The unsigned value of a 16 bit field. */
	public static char unsignedShortAsChar(short value) {
		return (char) value;
	}

	/** The unsigned value of a 32 bit field. */
	public static long unsignedIntAsLong(int value) {
		return value & 0xFFFFFFFFL;
	}

	/** The same four bytes in the other byte order. */
	public static int flipEndianness(int value) {
		return Integer.reverseBytes(value);
	}
}
