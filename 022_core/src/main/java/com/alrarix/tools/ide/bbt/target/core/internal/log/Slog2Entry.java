package com.alrarix.tools.ide.bbt.target.core.internal.log;

import java.util.Collection;

/**
 * Represents a single line entry from the {@link SloginfoService} output.
 */
public class Slog2Entry {

	private int sequenceNumber;
	private String timestamp;
	private int pid;
	private String bufferSet;
	private String bufferName;
	private boolean firstInBuffer;
	private int userCode;
	private String message;
	private Slog2Severity severity;
	
	/**
	 * Gets the timestamp that is written into the log when the entry is written
	 * by slog2info. 
	 * @return
	 */
	public String getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Sets the timestamp property from the log entry.
	 * @param timestamp
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Gets the sequence number assigned by the parser.
	 * @return
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	
	/**
	 * Sets the sequence number assigned by the parser.
	 * @param sequenceNumber
	 */
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	/**
	 * Gets the pid from the log entry.
	 * @return
	 */
	public int getPid() {
		return pid;
	}
	
	/**
	 * Sets the pid property from the log entry.
	 * @param pid
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}

	/**
	 * Gets the buffer name from the log entry.
	 * @return
	 */
	public String getBufferName() {
		return bufferName;
	}
	
	/**
	 * Sets the buffer name property from the log entry.
	 * @param bufferName
	 */
	public void setBufferName(String bufferName) {
		this.bufferName = bufferName;
	}

	/**
	 * Sets whether this is the first entry shown for this buffer.
	 * @param firstInBuffer 
	 */
	public void setFirstInBuffer( boolean firstInBuffer ) {
		this.firstInBuffer = firstInBuffer;
	}
	
	/**
	 * Gets whether this is the first entry shown for this buffer.
	 */
	public boolean isFirstInBuffer() {
		return firstInBuffer;
	}
	
	/**
	 * Gets the buffer set associated with this log entry.
	 * @return
	 */
	public String getBufferSet() {
		return bufferSet;
	}
	
	/**
	 * Sets the buffer set property from the log entry.
	 * @param bufferSet
	 */
	public void setBufferSet(String bufferSet) {
		this.bufferSet = bufferSet;
	}

	/**
	 * Gets the user code from the log entry.
	 * @return
	 */
	public int getUserCode() {
		return userCode;
	}

	/**
	 * Sets the user code property from the log entry.
	 * @param userCode
	 */
	public void setUserCode(int userCode) {
		this.userCode = userCode;
	}

	/**
	 * Gets the message from the log entry.
	 * @return
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message property from the log entry.
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public Slog2Severity getSeverity() {
		return severity;
	}

	public void setSeverity( Slog2Severity severity ) {
		this.severity = severity;
	}

	@Override
	public String toString() {
		// String.valueOf keeps a null timestamp from throwing; the other fields append "null" on
		// their own.
		return new StringBuilder( String.valueOf( timestamp ) )
			.append(" ")
			.append(bufferSet)
			.append(".")
			.append(pid)
			.append(" ")
			.append(bufferName)
			.append(" ")
			.append(userCode)
			.append(" ")
			.append(message)
			.toString();
	}
	
	/**
	 * Renders the specified entries as a newline-delimited string.
	 * @param entries
	 * @param padding
	 * @return
	 */
	public static String toString( Collection<Slog2Entry> entries, int padding ) {
		int maxPidChars = 0;
		int maxBufferSetChars = 0;
		int maxBufferChars = 0;
		int maxCodeChars = 0;
		// Severity width is taken from SHUTDOWN's name length rather than measured from the
		// entries, so the severity column is sized to that constant.
		int maxSeverityChars = Slog2Severity.SHUTDOWN.toString().length();
		for( Slog2Entry entry : entries ) {
			maxPidChars = Math.max( maxPidChars, Integer.toString( entry.getPid() ).length() );
			// Every entry needs a non-null buffer set, buffer name, severity and message here; a
			// null one throws NullPointerException from this method.
			maxBufferSetChars = Math.max( maxBufferSetChars, entry.getBufferSet().length() );
			maxBufferChars = Math.max( maxBufferChars, entry.getBufferName().length() );
			maxCodeChars = Math.max( maxCodeChars, Integer.toString( entry.getUserCode() ).length() );
		}

		String newLine = System.getProperty( "line.separator" );
		// Approximately 135 bytes per entry
		StringBuffer buffer = new StringBuffer( 135 * entries.size() );
		for( Slog2Entry entry : entries ) {
			buffer.append( entry.getTimestamp() );
			buffer.append( "    " );
			buffer.append( entry.getBufferSet() );
			buffer.append( "." );
			buffer.append( entry.getPid() );
			// Pads so the buffer name column lines up: the gap is the widest "set.pid" plus
			// padding minus this entry's width. For example, with widest set 6, widest pid 4 and
			// padding 2, an entry "ab.12" gets 6+4+2-(2+2)=8 spaces.
			for( int i = maxBufferSetChars + maxPidChars + padding - (entry.getBufferSet().length() + Integer.toString( entry.getPid() ).length() ); i > 0; i-- ) {
				buffer.append( ' ' );
			}
			buffer.append( entry.getBufferName() );
			for( int i = maxBufferChars + padding - entry.getBufferName().length(); i > 0; i-- ) {
				buffer.append( ' ' );
			}
			buffer.append( entry.getUserCode() );
			for( int i = maxCodeChars + padding - Integer.toString( entry.getUserCode() ).length(); i > 0; i-- ) {
				buffer.append( ' ' );
			}
			buffer.append( entry.getSeverity() );
			for( int i = maxSeverityChars + padding - entry.getSeverity().toString().length(); i > 0; i-- ) {
				buffer.append( ' ' );
			}
			// Continuation lines are joined with "\n" by the parser, so they are turned into the
			// platform separator here.
			buffer.append( entry.getMessage().replace( "\n", newLine ) );  // Handle multi-line
			buffer.append( newLine );
		}
		return buffer.toString();
	}
	
}
