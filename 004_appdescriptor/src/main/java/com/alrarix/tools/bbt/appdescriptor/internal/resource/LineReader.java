package com.alrarix.tools.bbt.appdescriptor.internal.resource;

import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A buffered {@link Reader} that records the offset and length of each line
 * that it reads, so that line/column positions can be resolved to character
 * offsets in the text.
 */
public class LineReader extends BufferedReader implements TextLocationResolver {

	private final List<LineData> lines = new ArrayList<LineData>();
	private int charCount = 0;
	/**
	 * Each line starts at the running character count when the previous one ended.
	 */
	private LineData currentLine = new LineData(charCount, 0);
	private int prev;
	private String terminator;
	private boolean done;

	public LineReader(Reader input) {
		super(input);
	}
	
	List<LineData> getLines() {
		return lines;
	}

	public String getTerminator() {
		return (terminator != null) ? terminator : System.getProperty("line.separator"); //$NON-NLS-1$
	}
	
	@Override
	public int read() throws IOException {
		int result = super.read();
		if (result == '\n') {
			if (terminator == null) {
				// remember for next time, before consume makes the newline the previous character
				terminator = (prev == '\r') ? "\r\n" : "\n"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			consume(result);
			makeLine();
		} else {
			consume(result);
		}
		
		return result;
	}

	private void consume(int ch) {
		// End of input closes the final line once, even if it is empty, so a file ending in a
		// newline gets a last empty line.
		if (ch < 0) {
			if (!done) {
				done = true;
				makeLine();
			}
		} else {
			charCount++;
			currentLine.length++;
			prev = ch;
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int result = 0;
		int end = off + len;
		
		while (off < end) {
			int ch = read();
			if (ch >= 0) {
				cbuf[off] = (char) ch;
				result++;
				off++;
			} else {
				if (result == 0) {
					// end of file
					result = -1;
				}
				break;
			}
		}
		
		return result;
	}

	@Override
	public String readLine() throws IOException {
		if (done) {
			return null;
		}
		
		StringBuilder result = new StringBuilder(32);
		// number of trailing carriage returns appended to the line
		int terminators = 0;
		
		// Trailing carriage returns are kept until the newline, so only a run of them just before
		// the newline is dropped.
		loop: for (int c = read(); c >= 0; c = read()) {
			switch (c) {
			case '\n':
				break loop;
			case '\r':
				terminators++;
				result.append((char) c);
				
				break;
			default:
				terminators = 0;
				result.append((char) c);
			}
		}
		
		if (terminators > 0) {
			result.delete(result.length() - terminators, result.length());
		}
		
		return result.toString();
	}
	
	private void makeLine() {
		lines.add(currentLine);
		// After end of input no new line is started; currentLine becomes null.
		currentLine = done ? null : new LineData(charCount, 0);
	}

	@Override
	public int getOffsetOf(int line, int positionInLine) {
		// Lines are zero-based; a line not yet read throws IndexOutOfBoundsException.
		LineData data = lines.get(line);
		if (positionInLine < 0) {
			// Convert -1 into length of the line (the "offset" of the newline)
			// Convert -2 into length of line + 1 (offset of newline + 1)
			// Etc.
			positionInLine = data.length + 1 + positionInLine;
		}
		return data.offset + positionInLine;
	}

	@Override
	public int getLengthOfLine(int line) {
		LineData data = lines.get(line);
		return data.length;
	}
}
