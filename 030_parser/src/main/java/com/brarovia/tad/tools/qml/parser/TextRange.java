/*
 * Immutable offset and length pair for a span of text, compared by value so that equal spans
 * behave as equal keys. Instances come only from the two factories. forASTElement subtracts an
 * element's start from its stop index and returns null for a null element.
 */
package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

public final class TextRange {

    /**
     * EMPTY is offset 0 with length 0; any other range at 0 with length 0 equals it.
     */
    public static final TextRange EMPTY = forOffsetLength(0, 0);
    
    private final int offset;
    private final int length;
    
    private TextRange(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }
    
    public int getOffset() {
        return offset;
    }
    
    public int getLength() {
        return length;
    }
    
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj instanceof TextRange) == false)
            return false;
        TextRange other = (TextRange) obj;
		if (this.offset == other.offset && this.length == other.length)
			return true;
		else
			return false;
    }
    
    /**
     * Seeds with 23 and folds in offset and then length with multiplier 31, consistent with
     * equals; offset 2 and length 3 give (23*31+2)*31+3 = 22168.
     */
    public int hashCode() {
        int hash = 23;
        hash = hash * 31 + this.offset;
        hash = hash * 31 + this.length;
        return hash;
    }
    
    public String toString() {
        return "TextRange:" + offset + "," + length + "]";
    }
    
    /**
     * Creates a new text range for the specified ast element
     * 
     * @param astElement
     */
    public static TextRange forASTElement(ASTElement astElement) {
    	if (astElement != null) {
    		int start = astElement.getStartCharIndex();
    		int stop = astElement.getStopCharIndex();
    		// The length is stop minus start with no adjustment, so start 5 and stop 9 give offset
    		// 5 and length 4.
    		return new TextRange(start, stop - start);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Creates a new text range for the specified offset and length
     * 
     * @param offset
     * @param length
     */
    public static TextRange forOffsetLength(int offset, int length) {
        return new TextRange(offset, length);    
    }
}
