package com.alrarix.tools.utils;

/**
 * One dot-separated segment of an {@link ExtendedVersion}: a number, optionally followed by text
 * ("1673", "0beta"), or text alone. Numbers compare by value, then the text that follows them.
 */
public final class VersionSegment implements Comparable<VersionSegment> {

	/**
	 * What missing segments read as.
	 */
	static final VersionSegment ZERO = new VersionSegment("0"); //$NON-NLS-1$

	private final String text;
	private final long number;
	private final String suffix;

	public VersionSegment(String text) {
		this.text = text;
		int digits = 0;
		// At most 18 digits are parsed, so Long.parseLong cannot overflow; further digits become
		// part of the suffix.
		while (digits < text.length() && digits < 18 && Character.isDigit(text.charAt(digits))) {
			digits++;
		}
		// Text-only segments get -1, so they sort before every segment starting with a number.
		number = digits == 0 ? -1 : Long.parseLong(text.substring(0, digits));
		suffix = text.substring(digits);
	}

	boolean isNumeric() {
		// "0beta" has a number but is not numeric.
		return number >= 0 && suffix.isEmpty();
	}

	long getNumber() {
		return number;
	}

	@Override
	public int compareTo(VersionSegment other) {
		int result = Long.compare(number, other.number);
		// Suffixes compare by character code, so "" comes first: "1" sorts before "1beta".
		return result != 0 ? result : suffix.compareTo(other.suffix);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by value, so "01" equals "1" even though their text differs.
		return obj instanceof VersionSegment && compareTo((VersionSegment) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Hashed from number and suffix, not text, to match equals.
		return Long.hashCode(number) * 31 + suffix.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
