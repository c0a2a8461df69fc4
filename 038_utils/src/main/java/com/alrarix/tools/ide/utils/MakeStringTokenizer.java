package com.alrarix.tools.ide.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits a string into words, such as the flags in a makefile variable. By default words are
 * separated by white space only; {@link #makefileDefaults()} adds the rules by which make and the
 * shell read a value.
 */
public final class MakeStringTokenizer implements Iterator<String> {

	private static final String WHITESPACE = " \t\r\n";

	private final String input;
	private int pos;
	/**
	 * Empty means no quote characters: indexOf finds nothing in it.
	 */
	private String quotes = "";
	private boolean escapes;
	private boolean macros;
	/**
	 * A scanned word not yet returned; null means scan again.
	 */
	private String next;

	private MakeStringTokenizer(String input) {
		this.input = input;
	}

	/**
	 * @param input the string to split
	 * @return a tokenizer over it
	 */
	public static MakeStringTokenizer on(String input) {
		return new MakeStringTokenizer(input);
	}

	/**
	 * Reads words as make hands them to the shell: single or double quotes group a word and are
	 * dropped ({@code '-DNAME=a b'} is one word {@code -DNAME=a b}), a backslash before a blank, a
	 * quote or a backslash takes that character literally (other backslashes stay, so Windows paths
	 * pass), and a variable reference {@code $(...)} or <code>${...}</code> stays one word with its
	 * blanks and nested references.
	 *
	 * @return this tokenizer
	 */
	public MakeStringTokenizer makefileDefaults() {
		quotes = "'\"";
		escapes = true;
		macros = true;
		return this;
	}

	public boolean hasNext() {
		// Repeated calls do not advance; only next() clears the buffered word.
		if (next == null) {
			next = scan();
		}
		return next != null;
	}

	public String next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		String result = next;
		next = null;
		return result;
	}

	private String scan() {
		int length = input.length();
		while (pos < length && WHITESPACE.indexOf(input.charAt(pos)) >= 0) {
			pos++;
		}
		// Trailing white space yields no empty word.
		if (pos >= length) {
			return null;
		}
		StringBuilder word = new StringBuilder();
		// Zero means outside quotes; "following" also uses zero for end of input.
		char quote = 0;
		int depth = 0;
		while (pos < length) {
			char c = input.charAt(pos);
			char following = pos + 1 < length ? input.charAt(pos + 1) : 0;
			if (depth > 0) {
				// inside a variable reference everything is kept, up to its closing bracket
				if (c == '(' || c == '{') {
					// E.g. $(A $(B)) stays one word: depth returns to zero at the last ')'.
					depth++;
				} else if (c == ')' || c == '}') {
					depth--;
				}
				word.append(c);
				pos++;
			} else if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else if (escapes && quote == '"' && c == '\\' && (following == '"' || following == '\\')) {
					word.append(following);
					pos++;
				} else {
					word.append(c);
				}
				pos++;
			} else if (macros && c == '$' && (following == '(' || following == '{')) {
				word.append(c).append(following);
				depth = 1;
				pos += 2;
			} else if (escapes && c == '\\' && following != 0
					&& (WHITESPACE.indexOf(following) >= 0 || quotes.indexOf(following) >= 0 || following == '\\')) {
				word.append(following);
				pos += 2;
			} else if (quotes.indexOf(c) >= 0) {
				quote = c;
				pos++;
			} else if (WHITESPACE.indexOf(c) >= 0) {
				break;
			} else {
				word.append(c);
				pos++;
			}
		}
		// May be empty, e.g. input '' gives one empty word. An unclosed quote runs to the end.
		return word.toString();
	}
}
