package com.brarovia.tad.tools.qml.parser;

/**
 * One text change: the length characters at offset are replaced by text. Two edits are equal
 * when all three parts are.
 */
public final class DocumentEdit {

	private final int offset;
	private final int length;
	private final String text;

	/**
	 * Nothing is checked; text must not be null, since equals and hashCode call it.
	 */
	public DocumentEdit(int offset, int length, String text) {
		this.offset = offset;
		this.length = length;
		this.text = text;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/** Offset just past the replaced characters. */
	public int getEnd() {
		return offset + length;
	}

	public String getText() {
		return text;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DocumentEdit)) {
			return false;
		}
		DocumentEdit other = (DocumentEdit) obj;
		return offset == other.offset && length == other.length && text.equals(other.text);
	}

	@Override
	public int hashCode() {
		// Matches equals: offset 2 and length 3 give (2 * 31 + 3) * 31 = 2015, plus the text's
		// hash.
		return (offset * 31 + length) * 31 + text.hashCode();
	}

	@Override
	public String toString() {
		return "DocumentEdit[" + offset + "," + length + ",\"" + text + "\"]";
	}
}
