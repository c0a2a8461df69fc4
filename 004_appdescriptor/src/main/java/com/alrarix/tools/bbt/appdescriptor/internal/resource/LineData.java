/*
 * Holds the character offset and length of one line of text, ordered by offset so lines can be
 * sorted or searched by position.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.resource;

class LineData implements Comparable<LineData> {
	int offset;
	int length;
	
	LineData(int offset, int length) {
		super();
		this.offset = offset;
		this.length = length;
	}
	
	@Override
	public int compareTo(LineData o) {
		return offset - o.offset;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(16);
		
		result.append('(').append(offset).append(':').append(length).append(')');
		
		return result.toString();
	}
}
