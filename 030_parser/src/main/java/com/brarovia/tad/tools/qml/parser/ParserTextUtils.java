package com.brarovia.tad.tools.qml.parser;

/**
 * Line delimiter lookups on plain text.
 */
public final class ParserTextUtils {

	/** The line delimiters; "\r\n" is last, so a lookup prefers it over a lone "\r". */
	public static final String[] DELIMITERS = { "\n", "\r", "\r\n" };

	private ParserTextUtils() {
	}

	/**
	 * Finds the first of the strings in text from offset on; the longest wins where several start
	 * at the same index.
	 *
	 * @return {index in text, index in searchStrings}, or {-1, -1} when none occurs
	 */
	public static int[] indexOf(String[] searchStrings, String text, int offset) {
		int[] result = { -1, -1 };
		for (int i = 0; i < searchStrings.length; i++) {
			int index = text.indexOf(searchStrings[i], offset);
			// In "a\r\nb" from 0, "\r" and "\r\n" both start at 1; the longer wins, giving {1, 2},
			// a two-character delimiter.
			if (index >= 0 && (result[0] == -1 || index < result[0]
					|| (index == result[0] && searchStrings[i].length() > searchStrings[result[1]].length()))) {
				result[0] = index;
				result[1] = i;
			}
		}
		return result;
	}

	/**
	 * @return the index in searchStrings of the longest string that text holds at offset, or -1
	 */
	public static int startsWith(String[] searchStrings, String text, int offset) {
		int result = -1;
		for (int i = 0; i < searchStrings.length; i++) {
			// String.startsWith is false for an offset outside the text, so such an offset yields
			// -1.
			if (text.startsWith(searchStrings[i], offset)
					&& (result == -1 || searchStrings[i].length() > searchStrings[result].length())) {
				result = i;
			}
		}
		return result;
	}
}
