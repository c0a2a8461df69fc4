package com.brarovia.tad.tools.qml.parser;

/**
 * A stretch of QML text and the colouring category it belongs to.
 */
public final class QMLToken {

	private final int offset;
	private final int length;
	private final QMLTokenType type;

	/**
	 * Offset and length are kept unchecked; toString shows them as, for example, KEYWORD[0,6] for
	 * "import" at the text's start.
	 */
	public QMLToken(int offset, int length, QMLTokenType type) {
		this.offset = offset;
		this.length = length;
		this.type = type;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public QMLTokenType getType() {
		return type;
	}

	@Override
	public String toString() {
		return type + "[" + offset + "," + length + "]";
	}
}
