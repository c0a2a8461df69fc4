package com.alrarix.tools.utils.collect;

import java.util.Objects;

/**
 * Joins parts with a separator like Guava's {@link com.google.common.base.Joiner}, breaking the
 * result into lines of at most {@value #WIDTH} characters where it can: a break replaces the
 * separator between two parts by the line separator.
 */
public final class LineWrappingJoiner {

	static final int WIDTH = 80;
	private static final int TAB_WIDTH = 8;

	private final String separator;
	private String lineSeparator = System.lineSeparator();
	private boolean tabIndent;
	private boolean balanceParentheses;
	private String nullText;

	private LineWrappingJoiner(String separator) {
		this.separator = separator;
	}

	public static LineWrappingJoiner on(String separator) {
		return new LineWrappingJoiner(separator);
	}

	/** The text that ends a line at a break, such as " \\" and a newline for a makefile. */
	public LineWrappingJoiner separateLinesWith(String text) {
		lineSeparator = text;
		return this;
	}

	/** Whether each continuation line starts with a tab. */
	public LineWrappingJoiner tabIndentLines(boolean indent) {
		tabIndent = indent;
		return this;
	}

	/** Whether a line may only break where the parentheses opened so far are all closed. */
	public LineWrappingJoiner balanceParentheses(boolean balance) {
		balanceParentheses = balance;
		return this;
	}

	/** The text that stands for null parts; without it a null part fails. */
	public LineWrappingJoiner useForNull(String text) {
		nullText = text;
		return this;
	}

	public String join(Iterable<?> parts) {
		StringBuilder result = new StringBuilder();
		int column = 0;
		int depth = 0;
		boolean first = true;
		for (Object part : parts) {
			String text = part == null ? Objects.requireNonNull(nullText, "null part") : part.toString(); //$NON-NLS-1$
			if (!first) {
				// A break comes only before a part, never before the first. Example: column 75,
				// separator ", " and a 4-character part give 81 > 80, so the part starts a new
				// line. A part longer than the width still stays on one line.
				if (column + separator.length() + text.length() > WIDTH && (!balanceParentheses || depth <= 0)) {
					result.append(lineSeparator);
					column = 0;
					if (tabIndent) {
						result.append('\t');
						// The tab counts as TAB_WIDTH columns towards the next break.
						column = TAB_WIDTH;
					}
				} else {
					result.append(separator);
					column += separator.length();
				}
			}
			result.append(text);
			column += text.length();
			// Counted after the part is placed, so the depth tested before the next part covers
			// all text so far.
			for (char c : text.toCharArray()) {
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			}
			first = false;
		}
		return result.toString();
	}
}
