/*
 * Declares a text-updating operation and a TextStore offering line lookup, offset-based reads,
 * single-character access and in-place replacement of text.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

public interface IncrementalTextUpdater {

	void updateText();

	public interface TextStore {

		String getLineDelimiter();

		int getLineOfOffset(int offset);

		int getLineOffset(int lineNumber);

		int getLineLength(int line);

		String get();

		String get(int offset, int length);

		int getChar(int offset);

		void replace(int offset, int length, String text);
	}
}
