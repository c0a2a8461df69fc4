package com.alrarix.tools.utils;

/**
 * The difference between two versions over a number of segments, as "first less second".
 */
public final class VersionDelta {

	/**
	 * The same index as ExtendedVersion's qualifier.
	 */
	private static final int QUALIFIER = 3;

	private final ExtendedVersion first;
	private final ExtendedVersion second;
	private final int precision;

	VersionDelta(ExtendedVersion first, ExtendedVersion second, int precision) {
		this.first = first;
		this.second = second;
		this.precision = precision;
	}

	/** True when every compared segment is equal. */
	public boolean doAllSegmentsMatch() {
		// A precision of 0 always matches.
		return doSegmentsMatch(precision);
	}

	/** True when the segments that the precision covers are equal. */
	public boolean doSegmentsMatch(int segments) {
		// Segments that are missing compare as 0.
		for (int i = 0; i < segments; i++) {
			if (!first.getSegment(i).equals(second.getSegment(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The difference at the first compared segment that differs: positive when the first version
	 * is newer, negative when older, 0 when the compared segments match. Numeric segments give
	 * their arithmetic difference, others only the sign.
	 */
	public int getDelta() {
		// Only the first segment that differs counts; segments beyond the precision are ignored.
		for (int i = 0; i < precision; i++) {
			int result = difference(i);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/** The difference of the qualifiers (build numbers), such as -2 for 1671 against 1673. */
	public int getQualifierDelta() {
		return difference(QUALIFIER);
	}

	private int difference(int index) {
		VersionSegment a = first.getSegment(index);
		VersionSegment b = second.getSegment(index);
		if (a.isNumeric() && b.isNumeric()) {
			// Both numbers have at most 18 digits and are non-negative, so the long difference
			// cannot overflow. It is clamped to int: 1671 against 1673 gives -2.
			long d = a.getNumber() - b.getNumber();
			return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, d));
		}
		// Segments with text give only the sign, such as -1 for "0beta" against "1".
		return Integer.signum(a.compareTo(b));
	}

	@Override
	public String toString() {
		return first + " - " + second + " = " + getDelta(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
