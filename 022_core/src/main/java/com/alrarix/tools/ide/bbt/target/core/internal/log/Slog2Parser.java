package com.alrarix.tools.ide.bbt.target.core.internal.log;

import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetCore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for parsing output from slog2info and turning it into Slog2Entry objects.
 */
public class Slog2Parser {

	private static final int approxBytesPerEntry = 135;
	private static final String PROCESS_ONLINE = "-----ONLINE-----";
	private static final String PROCESS_UNSYNC = "-----UNSYNC-----";
	private static Pattern defaultLinePattern = Pattern.compile("(\\w{3}) (\\d{1,2}) (\\d{1,2}):(\\d{2}):(\\d{2})\\.(\\d{3})\\s+(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(.+)");
	
	private int sequenceNumber = 0;
	private Slog2Entry lastEntry;
	private String lastIncompleteLine;
	
	/**
	 * Create a new parser instance.  It will be stateful so new instances should be created 
	 * whenever an input stream is restarted from the beginning.
	 */
	public Slog2Parser() {
		this.sequenceNumber = 0;
	}
	
	/**
	 * Parses a chunk of output from slog2info and returns a list of Slog2Entry objects.
	 * @param chunk log entries provided as a string
	 * @return
	 */
	public List<Slog2Entry> parse( String chunk ) {
		// Estimate entries we might find in the chunk so we size the array optimally
		int estimatedCount = Math.max( chunk.length() / approxBytesPerEntry, 1 );
		List<Slog2Entry> entries = new ArrayList<Slog2Entry>( estimatedCount );

		// If we had a leftover from the previous read operation, combine it now
		if( lastIncompleteLine != null ) {
			chunk = lastIncompleteLine + chunk;
			lastIncompleteLine = null;
		}
		
		// Strategy here is to find each log entry in turn
		int lastEnd = 0;
		int currentEnd;
		// Only text ending in "\n" is parsed; any tail is held back until the next chunk completes
		// it. A "\r" before the "\n" stays on the line.
		while( (currentEnd = chunk.indexOf( "\n", lastEnd )) != -1 ) {
			String line = chunk.substring( lastEnd, currentEnd );
			lastEnd = (currentEnd + 1);
			try {
				// Parse this line and add it to our collection if valid
				Slog2Entry entry = parseLine( line );
				if( entry != null ) {
					entries.add( entry );
				}
			} catch( Exception e ) {
				// A bad line is logged and skipped so the rest of the chunk still parses.
				BBTTargetCore.error( "Failed to parse line log entry \"" + line + "\"", e );
			}
		}
		
		// If something got left over, remember it for the next time parse() is called
		if( lastEnd < chunk.length() ) {
			lastIncompleteLine = chunk.substring( lastEnd );
		}
		return entries;
	}
	
	private Slog2Entry parseLine( String line ) {
		Slog2Entry entry = null;
		if( line.trim().length() > 0 ) {
			// Fixup for special cases
			int autoMessagePosition = -1;
			// Only a positive index counts, so a marker at the very start of the line is left as
			// it is. If ONLINE is found, UNSYNC is never checked.
			if( (autoMessagePosition = line.indexOf( PROCESS_ONLINE )) > 0 ||
				(autoMessagePosition = line.indexOf( PROCESS_UNSYNC )) > 0 )
			{
				// Inserts a placeholder buffer name eight characters before the marker so the line
				// has the field count the pattern expects. The marker must be at index 8 or later,
				// or substring throws.
				int insertAt = autoMessagePosition - 8;
				line = line.substring( 0, insertAt ) + "<implicit>" + line.substring( insertAt );
			}

			Matcher matcher = defaultLinePattern.matcher( line );
			if( matcher.find() ) {
				// Create a new entry and add it to the entries table
				entry = new Slog2Entry();
	
				entry.setSequenceNumber( sequenceNumber++ );
				entry.setTimestamp( matcher.group( 1 ) + " " + matcher.group( 2) + " " + matcher.group( 3 ) + ":" + matcher.group( 4 ) + ":" + matcher.group( 5 ) + "." + matcher.group( 6 ) );
	
				String bufferSetAndPid = matcher.group( 7 );
				int lastDot = bufferSetAndPid.lastIndexOf( '.' );

				// pid tuples sometimes show up with two periods between them
				if( bufferSetAndPid.contains( ".." ) ) {
					// Strips a trailing ".." or drops one period of a ".." between set and pid
					// before splitting the tuple. The pid must parse as an int, or
					// NumberFormatException reaches the caller's catch.
					bufferSetAndPid = bufferSetAndPid.endsWith( ".." )
						? bufferSetAndPid.substring( 0, lastDot - ("..").length() + 1 )
						: bufferSetAndPid.substring( 0, lastDot ) + bufferSetAndPid.substring( lastDot + 1 );
					lastDot = bufferSetAndPid.lastIndexOf( '.' );
				}
				entry.setBufferSet( bufferSetAndPid.substring( 0, lastDot ) );
				entry.setPid( Integer.parseInt( bufferSetAndPid.substring( lastDot + 1 ) ) );
	
				String bufferName = matcher.group( 8 );
				// A trailing "*" on the buffer name marks the first entry of that buffer and is
				// stripped from the stored name.
				if( bufferName.endsWith( "*" ) ) {
					entry.setFirstInBuffer( true );
					bufferName = bufferName.substring( 0, bufferName.length() - 1 );
				}
				entry.setBufferName( bufferName );
	
				entry.setUserCode( Integer.parseInt( matcher.group( 9 ) ) );
				
				Integer severity = Integer.parseInt( matcher.group( 10 ) );
				// The severity number is used directly as an ordinal, so a value above 7 throws
				// ArrayIndexOutOfBoundsException.
				entry.setSeverity( Slog2Severity.values()[severity] );
				
				entry.setMessage( matcher.group( 11 ) );
				
				lastEntry = entry;
			} else {
				// Lines that do not match the pattern are appended to the message of the previous
				// entry. That entry may already have been returned by an earlier call, so callers
				// see its message grow.
				if( lastEntry == null ) {
					// This is fatal, since we always expect to see the entry
					// first.  That means the caller did not parse the input
					// stream in the order it was received, or something.
					throw new RuntimeException( "Log entry does not match expected pattern." );
				} else {
					// One normal case we expect is to receive multi-line
					// messages.  We won't see another entry, since we are
					// still continuing the message we're capturing from the
					// previous entry.  Therefore, append a \n and the line
					// to the message of the entry from the previous parse run.
					lastEntry.setMessage( lastEntry.getMessage() + "\n" + line );
				}
			}
		}
		return entry;
	}
}
