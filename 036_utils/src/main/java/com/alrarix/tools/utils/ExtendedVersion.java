package com.alrarix.tools.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version of any number of dot-separated segments, such as "10.0.9.1673", whose segments may
 * carry text ("1.0.0beta"). A missing segment counts as 0, so "10.1" equals "10.1.0.0". The fourth
 * segment is the qualifier (the build number).
 */
public final class ExtendedVersion implements Comparable<ExtendedVersion> {

	/**
	 * Segments hold only ASCII letters, digits, '_' and '-', so whitespace and other punctuation
	 * end a match.
	 */
	private static final String SEGMENT = "[0-9A-Za-z_-]+"; //$NON-NLS-1$
	private static final Pattern WHOLE = Pattern.compile(SEGMENT + "(\\." + SEGMENT + ")*"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The first segment must start with digits, so leading words such as "OS" are skipped: "OS
	 * 10.0.9.2372 (trunk)" yields "10.0.9.2372".
	 */
	private static final Pattern EMBEDDED = Pattern.compile("\\d+(\\." + SEGMENT + ")*"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Zero-based index of the fourth segment.
	 */
	private static final int QUALIFIER = 3;

	private final List<VersionSegment> segments;

	private ExtendedVersion(String text) {
		List<VersionSegment> list = new ArrayList<>();
		// Both patterns rule out empty segments, so every piece given to VersionSegment is
		// non-empty.
		for (String next : text.split("\\.")) { //$NON-NLS-1$
			list.add(new VersionSegment(next));
		}
		// Read-only, so a parsed version never changes after construction.
		segments = Collections.unmodifiableList(list);
	}

	/** Parses a string that is a version and nothing else; null when it is not one. */
	public static ExtendedVersion parseString(String text) {
		// Surrounding whitespace is accepted and dropped; inner whitespace makes the text no
		// version.
		if (text == null || !WHOLE.matcher(text.trim()).matches()) {
			return null;
		}
		return new ExtendedVersion(text.trim());
	}

	/** Parses the first version found in a text such as "OS 10.0.9.2372 (trunk)"; null when there is none. */
	public static ExtendedVersion parseVersion(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = EMBEDDED.matcher(text);
		return m.find() ? new ExtendedVersion(m.group()) : null;
	}

	/** The comparison precision that covers the first <code>count</code> segments in full. */
	public static int getFullSegment(int count) {
		// The precision is just the segment count: 3 compares the first three segments and ignores
		// the rest.
		if (count < 0) {
			throw new IllegalArgumentException("Negative segment count: " + count); //$NON-NLS-1$
		}
		return count;
	}

	public int getSegmentCount() {
		return segments.size();
	}

	/** The segment at an index, 0 when the version is shorter. */
	VersionSegment getSegment(int index) {
		return index < segments.size() ? segments.get(index) : VersionSegment.ZERO;
	}

	public VersionSegment getMajor() {
		return getSegment(0);
	}

	public VersionSegment getQualifier() {
		return getSegment(QUALIFIER);
	}

	@Override
	public int compareTo(ExtendedVersion other) {
		// Runs to the longer length so that extra segments are compared against zero.
		for (int i = 0; i < Math.max(getSegmentCount(), other.getSegmentCount()); i++) {
			int result = getSegment(i).compareTo(other.getSegment(i));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/**
	 * Compares this version with another over the segments that a precision covers (see
	 * {@link #getFullSegment(int)}); the delta is this version less the other.
	 */
	public VersionDelta compareTo(ExtendedVersion other, int precision) {
		return new VersionDelta(this, other, precision);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExtendedVersion && compareTo((ExtendedVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Trailing zero segments are left out of the hash so that "10.1" and "10.1.0" hash alike,
		// as equals requires.
		int last = segments.size();
		while (last > 0 && segments.get(last - 1).equals(VersionSegment.ZERO)) {
			last--;
		}
		return segments.subList(0, last).hashCode();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (VersionSegment next : segments) {
			// Prints each segment's original text, so "10.01" stays "10.01" and no missing
			// segments are added.
			result.append(result.length() == 0 ? "" : ".").append(next); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result.toString();
	}
}
