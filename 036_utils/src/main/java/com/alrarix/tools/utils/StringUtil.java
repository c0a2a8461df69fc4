package com.alrarix.tools.utils;

/**
 * String helpers for blank checks, quoting and identifiers.
 */
public final class StringUtil {

	/** The platform's line separator. */
	public static final String NEWLINE = System.lineSeparator();

	private StringUtil() {
	}

	/** True for null, empty or whitespace-only strings. */
	public static boolean isBlank(String s) {
		// String.trim drops all characters up to U+0020, so control characters count as blank too.
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNonBlank(String s) {
		return !isBlank(s);
	}

	/** Null for a blank string, otherwise the string itself. */
	public static String preferNull(String s) {
		return isBlank(s) ? null : s;
	}

	/** The empty string for null, otherwise the string itself. */
	public static String safeBlank(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Replaces every character that may not appear in a Java identifier by an underscore, and
	 * prefixes an underscore when the first character may not start one ("1 app" gives "_1_app").
	 */
	public static String toValidJavaIdentifier(String s) {
		// One extra character leaves room for the underscore prefix.
		StringBuilder result = new StringBuilder(safeBlank(s).length() + 1);
		for (char c : safeBlank(s).toCharArray()) {
			result.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
		// Null or empty input gives "_".
		if (result.length() == 0 || !Character.isJavaIdentifierStart(result.charAt(0))) {
			result.insert(0, '_');
		}
		return result.toString();
	}

	/** Removes one pair of enclosing double or single quotes; other strings are returned as is. */
	public static String unquote(String s) {
		// At least two characters are required, so a lone quote is not taken as a pair.
		if (s != null && s.length() >= 2) {
			char first = s.charAt(0);
			// The quotes must match: 'a" is returned unchanged. Only one pair goes, so ""a"" gives
			// "a".
			if ((first == '"' || first == '\'') && s.charAt(s.length() - 1) == first) {
				return s.substring(1, s.length() - 1);
			}
		}
		return s;
	}
}
