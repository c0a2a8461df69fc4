package com.brarovia.tad.tools.qml.core.internal.editor;

/**
 * Sub-word boundaries for the editor's word navigation: a boundary is the start of a run of
 * identifier characters, of a camel-case part inside one ("fooBar" stops before "B"), of a run of
 * other symbols, and the end of the text. Whitespace is skipped.
 */
public class QMLWordIterator {

	private static final int SPACE = 0, LOWER = 1, UPPER = 2, SYMBOL = 3;

	private String text = ""; //$NON-NLS-1$

	public void setText(String text) {
		this.text = text;
	}

	/** @return the first boundary after position, or -1 when there is none */
	public int following(int position) {
		final int length = text.length();
		if (position >= length) {
			return -1;
		}
		// Inside the text, the end of the text always counts as a boundary.
		for (int i = position + 1; i < length; i++) {
			if (isBoundary(i)) {
				return i;
			}
		}
		return length;
	}

	/** @return the last boundary before position, or -1 when there is none */
	public int preceding(int position) {
		for (int i = Math.min(position, text.length()) - 1; i >= 0; i--) {
			// Index 0 is always a boundary, even when it is whitespace.
			if (i == 0 || isBoundary(i)) {
				return i;
			}
		}
		// Reached only when position is 0 or below, or the text is empty; for example "" with
		// position 3 gives 0.
		return position > 0 ? 0 : -1;
	}

	private boolean isBoundary(int i) {
		final int current = kind(text.charAt(i));
		final int previous = kind(text.charAt(i - 1));
		if (current == SPACE) {
			return false;
		}
		if (current == previous) {
			// "HTTPServer" stops before the "S" that starts a lower-case part
			return current == UPPER && i + 1 < text.length() && kind(text.charAt(i + 1)) == LOWER;
		}
		// a lower-case part continues its capital
		return !(current == LOWER && previous == UPPER);
	}

	private static int kind(char c) {
		if (Character.isWhitespace(c)) {
			return SPACE;
		}
		if (Character.isUpperCase(c)) {
			return UPPER;
		}
		// Digits, '_' and '$' count as lower case, so "foo1_bar" is one word while "foo1Bar" stops
		// before "B".
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' ? LOWER : SYMBOL;
	}
}
