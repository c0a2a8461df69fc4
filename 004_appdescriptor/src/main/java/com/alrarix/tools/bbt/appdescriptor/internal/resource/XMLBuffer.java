package com.alrarix.tools.bbt.appdescriptor.internal.resource;

import com.alrarix.tools.bbt.appdescriptor.util.IncrementalTextUpdater;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Text buffer with a per-line index of offsets and lengths, kept in sync on every replace so that
 * line/column positions and registered ranges stay valid while the text is edited.
 */
public class XMLBuffer implements TextLocationResolver, IncrementalTextUpdater.TextStore, LocationAdapter.Range.Factory {

    private final StringBuilder store;
    private final List<LineData> lines;
    private final String terminator;
    private final LocationAdapter.Range.Factory rangeFactory;
    private final Collection<LocationAdapter.Range.Internal> ranges = new ArrayList<LocationAdapter.Range.Internal>();

    /**
     * Reused search key for getLineOfOffset; its length is ignored there, so one shared instance
     * avoids an allocation per lookup but makes lookups unsafe to run concurrently.
     */
    private final LineData dummy = new LineData(-1, -1);

    public XMLBuffer(InputStream is, String encoding) throws IOException {
        this(new InputStreamReader(is, encoding));
    }

    public XMLBuffer(Reader reader) throws IOException {
        store = new StringBuilder( 4096 );
        rangeFactory = BasicRange.FACTORY_INSTANCE;
        LineReader lineReader = new LineReader(reader);
        CharBuffer buffer = CharBuffer.allocate(4096);

        // Reads in 4096-char chunks until a read yields nothing; LineReader records line data as
        // it goes, so lines() is only complete after the final read.
        do {
            lineReader.read(buffer);
            buffer.flip();

            if (!buffer.hasRemaining()) {
                break;
            }

            store.append(buffer);

            buffer.clear();
        } while (true);

        lineReader.close();
        lines = lineReader.getLines();
        terminator = lineReader.getTerminator();
    }

    @Override
    public int getOffsetOf(int line, int pos) {
        LineData lineData = lines.get(line);

        // A negative pos counts back from the end of the line, with -1 meaning the terminator
        // slot: a line at offset 10 with length 5 gives pos -1 -> 10 + 5 + 1 - 1 = 15.
        if (pos < 0) {
            //Simulate an additional position for the line terminator,
            //so that pos = (offset, -1) is the same offset as pos = (offset + 1, 0)
            pos = lineData.length + 1 + pos;
        }

        return lineData.offset + pos;
    }

    @Override
    public int getLengthOfLine(int line) {
        LineData lineData = lines.get(line);
        return lineData.length;
    }

    @Override
    public String getLineDelimiter() {
        return terminator;
    }

    @Override
    public int getLineOfOffset(int offset) {
        // Binary search relies on lines being sorted by offset, which replaceLines keeps by
        // shifting every later line by the same delta.
        dummy.offset = offset;
        int result = Collections.binarySearch(lines, dummy);

        if (result >= 0) {
            return result;
        }

        //Reverse the insertion point: <0 indicates there is no line starting at offset,
        //offset is covered by the line before the insertion point

        return -result - 2;
    }

    @Override
    public int getLineOffset(int line) {
        LineData lineData = lines.get(line);
        return lineData.offset;
    }

    @Override
    public int getLineLength(int line) {
        LineData lineData = lines.get(line);
        return lineData.length;
    }

    @Override
    public String get() {
        return store.toString();
    }

    @Override
    public String get(int offset, int length) {
        return store.substring(offset, offset + length);
    }

    @Override
    public int getChar(int offset) {
        return store.charAt(offset);
    }

    @Override
    public void replace(int offset, int length, String replaceWith) {
        // The text must change before the line index; both use the pre-edit offset, and
        // replaceLines reads the old line lengths to rebuild the tail.
        store.replace(offset, offset + length, replaceWith);
        replaceLines(offset, length, replaceWith);
    }

    private void replaceLines(int offset, int length, String replaceWith) {
        //This works by replacing all affected lines with a new set of lines corresponding to replaceWith
        //
        //- All lines containing the range [offset, offset + length) are selected
        //- The first affected line is shortened to cover [first line start, offset)
        //- for all new lines created from the replaceWith string: add the new line with updated start offset
        //- The last line in the new set of lines is amended to cover the remainder of the old last affected line
        //  (i.e. [offset + length, last line end))
        //- All lines affected by length change are updated
        //- All Range positions in the affected range are updated

        int[] lineRange = new int[1];
        int start = getSpan(offset, length, lineRange);
        int end = lineRange[0];

        // A view onto lines, so clearing and adding here edits lines directly and every later
        // index into lines shifts accordingly.
        List<LineData> oldLines = lines.subList(start, end + 1);
        List<LineData> newLines = parse(replaceWith);

        if (oldLines.size() > 2){
            //Clear the lines between the first and last, these are replaced by newLines
            oldLines.subList(1, oldLines.size() - 1).clear();
        }


        Iterator<LineData> lineIter = newLines.iterator();
        LineData head = oldLines.get(0);
        LineData tail = oldLines.get(oldLines.size() - 1);
        LineData newLine = lineIter.next();
        // A pure insertion ending in a line break at the very start of a line leaves the old line
        // intact; the parsed lines are placed in front of it instead of being merged with it.
        boolean prepend = (length == 0) && (offset == head.offset)
                && (replaceWith.endsWith("\n") || replaceWith.endsWith("\r"));
        newLine.offset = head.offset;
        newLine.length = offset - head.offset + newLine.length;

        if (prepend) {
            //Since offset == head.offset, newLine is a proper line to insert at index 0
            oldLines.addAll(0, newLines);

            //Shift the remaining new lines to the insertion offset
            while (lineIter.hasNext()) {
                newLine = lineIter.next();
                newLine.offset += offset;
            }

            int lineIndex = start + newLines.size();
            int offsetDelta = replaceWith.length() - length;
            int lineDelta = newLines.size();

            //Due to length of replaceWith, all subsequent lines need to be updated.
            //Removal of length yields a negative effect on the line offset, this is considered when inserting
            lineIter = lines.listIterator(lineIndex);

            while (lineIter.hasNext()) {
                lineIter.next().offset += offsetDelta;
            }

            // An insertion ending in a terminator leaves an empty last line; it duplicates the
            // start of the old head line, so it is dropped and the line count lowered.
            if (newLine.length == 0) {
                lines.remove(newLine);
                lineDelta--;
            }

            if (lineDelta != 0) {
                Iterator<LocationAdapter.Range.Internal> rangeIter = ranges.iterator();

                while (rangeIter.hasNext()) {
                    LocationAdapter.Range.Internal range = rangeIter.next();

                    if (range.isDeleted()) {
                        rangeIter.remove();
                        continue;
                    }

                    int rangeStartLine = range.getStartLine();

                    // Ranges on or after the insertion line only move down; none are deleted
                    // because no existing text was removed.
                    if (rangeStartLine >= start) {
                        range.start(rangeStartLine + lineDelta, range.getStartColumn(), range.getStartTagEndLine());
                    }

                    int rangeEndLine = range.getEndLine();

                    if (rangeEndLine >= start) {
                        range.end(rangeEndLine + lineDelta, range.getEndColumn());
                    }
                }
            }

            return;
        }

        //Fuse the head LineData object with the first entry in newLines
        oldLines.set(0, newLine);
        int currentLineIndex = 1;
        while (lineIter.hasNext()) {
            newLine = lineIter.next();
            //Parsed offsets are relative to the start of the replacement text
            newLine.offset += offset;
            oldLines.add(currentLineIndex, newLine);
            currentLineIndex++;
        }

        if (end > start) {
            //Drop the old last affected line, its remainder is merged into newLine below
            oldLines.remove(currentLineIndex);
        }


        //Include the unaffected tail
        int newLineLength = tail.offset + tail.length - (offset + length);
        newLine.length += newLineLength;

        //Due to length of replaceWith, all subsequent lines need update
        //Removal of length yields a negative effect on the line offset, this is considered when inserting
        int lineIndex = start + newLines.size();
        int offsetDelta = replaceWith.length() - length;
        // New line count minus the old lines it replaced; negative when the edit removes line
        // breaks.
        int lineDelta = newLines.size() - (end - start + 1);
        // The edit's start column on its first line, and its end column on its last line before
        // and after the edit
        int startColumn = offset - head.offset;
        int endColumn = offset + length - tail.offset;
        int newEndColumn = offset + replaceWith.length() - newLine.offset;

        lineIter = lines.listIterator(lineIndex);

        while (lineIter.hasNext()) {
            lineIter.next().offset += offsetDelta;
        }

        if (newLine.length == 0) {
            lines.remove(newLine);
            lineDelta--;
        }

        Iterator<LocationAdapter.Range.Internal> rangeIter = ranges.iterator();

        while (rangeIter.hasNext()) {
            LocationAdapter.Range.Internal range = rangeIter.next();
            int rangeStartLine = range.getStartLine();
            int rangeStartColumn = range.getStartColumn();

            // Positions before the edit stay and positions inside it are deleted; positions after
            // it shift by whole lines and, on the edit's last line, by its change of columns too.
            if (rangeStartLine > end || (rangeStartLine == end && rangeStartColumn >= endColumn)) {
                range.start(rangeStartLine + lineDelta, (rangeStartLine == end) ? rangeStartColumn - endColumn + newEndColumn : rangeStartColumn, range.getStartTagEndLine());
            }
            else if (rangeStartLine > start || (rangeStartLine == start && rangeStartColumn > startColumn)) {
                range.delete();
            }

            int rangeEndLine = range.getEndLine();
            int rangeEndColumn = range.getEndColumn();

            if (rangeEndLine > end || (rangeEndLine == end && rangeEndColumn >= endColumn)) {
                range.end(rangeEndLine + lineDelta, (rangeEndLine == end) ? rangeEndColumn - endColumn + newEndColumn : rangeEndColumn);
            }
            else if (rangeEndLine > start || (rangeEndLine == start && rangeEndColumn > startColumn)) {
                range.delete();
            }

            if (range.isDeleted()) {
                rangeIter.remove();
            }
        }
    }

    private int getSpan(int offset, int length, int[] lineRange) {
        int end = offset + length;
        int first = getLineOfOffset(offset);
        lineRange[0] = first;
        Iterator<LineData> lineIter = lines.listIterator(first + 1);

        // Extends the span over every further line that starts before offset + length, so end is
        // the last line the edit touches.
        while (lineIter.hasNext() && lineIter.next().offset < end) {
            lineRange[0]++;
        }

        return first;
    }

    private List<LineData> parse(String arg) {
        LineReader lr = new LineReader(new StringReader(arg));
        CharBuffer buffer = CharBuffer.allocate(arg.length());
        try {
            lr.read(buffer);
            //Update line data
            lr.read();
        } catch (IOException e) {
            //Never
        }

        List<LineData> result = lr.getLines();

        // The caller always takes a first line, so empty replacement text still yields one
        // zero-length line.
        if (result.isEmpty()) {
            //Line structure requested that there is always a line
            result.add(new LineData(0, 0));
        }
        else if (result.size() > 1){
            int lastIdx = result.size() - 1;
            LineData lastLine = result.get(lastIdx);

            // A trailing terminator would otherwise give an empty last line; the merge step
            // supplies that line from the old tail instead.
            if (lastLine.length == 0){
                //Trailing empty line is always implied
                result.remove(lastIdx);
            }
        }

        return result;
    }

    @Override
    public LocationAdapter.Range createRange(EObject object) {
        // Every range is kept so later edits can shift or delete it; deleted ranges are pruned
        // during replace.
        LocationAdapter.Range.Internal result = (LocationAdapter.Range.Internal)rangeFactory.createRange(object);
        ranges.add(result);
        return result;
    }

    @Override
    public LocationAdapter.Range createRange(EObject object, EStructuralFeature feature) {
        LocationAdapter.Range.Internal result = (LocationAdapter.Range.Internal)rangeFactory.createRange(object, feature);
        ranges.add(result);
        return result;
    }

}
