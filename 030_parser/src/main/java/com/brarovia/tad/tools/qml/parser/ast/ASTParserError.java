package com.brarovia.tad.tools.qml.parser.ast;

/**
 * A syntax error of a parsed text: its message and the character range it covers, the end
 * exclusive.
 */
public final class ASTParserError {

	private final int startOffset;
	private final int endOffset;
	private final String message;

	/**
	 * Offsets are kept as given, unchecked.
	 */
	public ASTParserError(int startOffset, int endOffset, String message) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.message = message;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// The parser tests compare this form, e.g. "Syntax error, unclosed string literal
		// [26,31]".
		return message + " [" + startOffset + "," + endOffset + "]";
	}
}
