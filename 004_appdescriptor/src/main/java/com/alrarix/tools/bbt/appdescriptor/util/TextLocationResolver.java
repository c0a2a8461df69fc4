package com.alrarix.tools.bbt.appdescriptor.util;

/**
 * Interface for a service to resolve offset and location information.
 * 
 */
public interface TextLocationResolver {

    /**
     * Retrieves the character offset of the specified position in the text.
     * 
     * @param line line number (zero-based)
     * @param column character column on the line
     * 
     * @return the corresponding character offset
     */
    int getOffsetOf(int line, int column);

    /**
     * Gets the length (number of characters) of a specific line.
     * 
     * @param line the line number (zero-based)
     * 
     * @return the length of that line, or <code>-1</code> if there is no such line
     */
    int getLengthOfLine(int line);
}
