/*
 * Implements the editor's line comment and block comment commands for QML text. Each public
 * command reads the context's current text snapshot and builds a list of DocumentEdit insertions
 * and removals, all at offsets into that snapshot. It then hands the list to context.applyEdits in
 * a single call. Line toggling collects the start offset of each touched line, then comments all
 * of those lines or uncomments all of them. Block commands find existing comments with
 * findAllBlockComments and findBlockComments; addBlockComment first widens the range with
 * expandTextRange so it does not split a string literal or a line comment.
 */
package com.brarovia.tad.tools.qml.core.internal.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class to handle comments in QML source files.
 */
public final class CommentUtils {
    public static final String LINE_COMMENT = "//"; //$NON-NLS-1$

    public static final String BLOCK_COMMENT_START = "/*"; //$NON-NLS-1$
    public static final String BLOCK_COMMENT_END = "*/"; //$NON-NLS-1$
    public static final char LINE_END = '\n';
    public static final char DOUBLE_QUOTE = '\"';
    public static final char BACK_SLASH = '\\';
    /**
     * Prefix that removeBlockComment strips from inner lines of a block comment when the trimmed
     * line starts with it; the space is part of the match, so a line holding a lone "*" is left as
     * is.
     */
    public static final String BLOCKED_COMMENTED_LINE = "* "; //$NON-NLS-1$
    public static final String BLANK = ""; //$NON-NLS-1$

    /**
     * Works on whole lines: every line touched by the range is passed on by its start offset, so a
     * selection that begins mid-line still comments from column 0. A null snapshot leaves the
     * document untouched.
     */
    public static void toggleComment(IQMLModelContext context,
            TextRange textRange) {
        String text = context.getActualTextSnapshotText();

        if (text == null) {
            return;
        }

        int start = textRange.getOffset();
        // End is exclusive; for an empty range start equals end, and only the caret's own line is
        // collected.
        int end = textRange.getOffset() + textRange.getLength();
        ArrayList<Integer> lines = new ArrayList<Integer>();

        // Collects the start offset of every line touched by the range; a non-empty selection ending
        // exactly at a line start does not include that line, because the loop stops once pos reaches end.
        for (int pos = findBeginningOfLine(text, start); pos != -1 && (pos < end || pos == start); pos = findBeginningOfNextLine(
                text, pos)) {
            lines.add(pos);
        }

        int total = lines.size();
        int[] intArray = new int[total];

        for (int i = 0; i < total; i++) {
            intArray[i] = lines.get(i);
        }

        toggleComment(context, text, intArray);
    }

    public static void addBlockComment(IQMLModelContext context,
            TextRange textRange) {

        String text = context.getActualTextSnapshotText();

        if (text == null) {
            return;
        }

        if (textRange == null) {
            return;
        }

        TextRange newTextRange = expandTextRange(text, textRange);

        List<DocumentEdit> edits = new ArrayList<DocumentEdit>();

        DocumentEdit de = null;

        List<TextRange> ranges = findBlockComments(text, newTextRange);

        for (TextRange range : ranges) {

            int start = range.getOffset();
            int end = range.getOffset() + range.getLength();

            if (start > newTextRange.getOffset()) {
                de = new DocumentEdit(start, BLOCK_COMMENT_START.length(),
                        BLANK);
                edits.add(de);
            }

            if (end < newTextRange.getOffset() + newTextRange.getLength()) {
                de = new DocumentEdit(end - 2, BLOCK_COMMENT_END.length(),
                        BLANK);
                edits.add(de);
            }
        }

        boolean skipStartComment = false;
        boolean skipEndComment = false;

        // Only the first and last overlapping comments can reach past the range, because
        // findBlockComments returns them in ascending order.
        if (!ranges.isEmpty()) {
            TextRange range = ranges.get(0);
            if (range.getOffset() <= newTextRange.getOffset()) {
                skipStartComment = true;
            }
            range = ranges.get(ranges.size() - 1);
            if (range.getOffset() + range.getLength() >= newTextRange
                    .getOffset() + newTextRange.getLength()) {
                skipEndComment = true;

            }
        }

        if (!skipStartComment) {
            de = new DocumentEdit(newTextRange.getOffset(), 0,
                    BLOCK_COMMENT_START);
            // The opener goes at the head of the list, ahead of the removals, which all lie at
            // higher offsets.
            edits.add(0, de);
        }

        if (!skipEndComment) {
            de = new DocumentEdit(newTextRange.getOffset()
                    + newTextRange.getLength(), 0, BLOCK_COMMENT_END);
            edits.add(de);
        }

        context.applyEdits("AddBlockComment", edits); //$NON-NLS-1$
        int selectionStart = textRange.getOffset();
        int selectionEnd = selectionStart + textRange.getLength();
        String selectedText = text.substring(selectionStart, selectionEnd);
        String newText = context.getActualTextSnapshotText();
        if (newText.substring(selectionStart).startsWith(
                "/*" + selectedText + "*/")) { //$NON-NLS-1$ //$NON-NLS-2$
            SWTUtil.selectInTextViewer(context, TextRange.forOffsetLength(
                    selectionStart + 2, textRange.getLength()), false);
        }
    }

    /**
     * Deletes the delimiters of every block comment that overlaps the range, plus a leading "* "
     * on each of its inner lines. A null snapshot, a null range or no overlapping comment leaves
     * the document unchanged; unlike addBlockComment, this command does not widen the range.
     */
    public static void removeBlockComment(IQMLModelContext context,
            TextRange textRange) {

        String text = context.getActualTextSnapshotText();

        if (text == null) {
            return;
        }

        if (textRange == null) {
            return;
        }

        List<TextRange> ranges = findBlockComments(text, textRange);

        if (ranges.isEmpty()) {
            return;
        }

        List<DocumentEdit> edits = new ArrayList<DocumentEdit>();

        DocumentEdit de = null;

        for (TextRange range : ranges) {

            int start = range.getOffset();
            int end = range.getOffset() + range.getLength();

            de = new DocumentEdit(start, BLOCK_COMMENT_START.length(), BLANK);
            edits.add(de);

            // Starts after the opener, so the comment's first line is never checked for a "* "
            // prefix; only lines that begin inside the comment are.
            for (int i = start + 1; i < end; i++) {
                if (isLineStart(text, i)) {
                    String subStr = text.substring(i, findEndOfLine(text, i));
                    String tmp = subStr.trim();
                    if (tmp.startsWith(BLOCKED_COMMENTED_LINE)) {
                        // The trimmed line starts with "* ", so the first match at or after the
                        // line start is that prefix, after any leading whitespace.
                        int index = text.indexOf(BLOCKED_COMMENTED_LINE, i);
                        de = new DocumentEdit(index,
                                BLOCKED_COMMENTED_LINE.length(), BLANK);
                        edits.add(de);
                    }
                }
            }

            de = new DocumentEdit(end - 2, BLOCK_COMMENT_END.length(), BLANK);
            edits.add(de);
        }

        context.applyEdits("RemoveBlockComment", edits); //$NON-NLS-1$
    }

    /**
     * Find all block comments in the text.
     */
    public static List<TextRange> findAllBlockComments(String text) {
        int len = text.length();
        int start = -1;
        int end = -1;
        boolean inComment = false;
        List<TextRange> ranges = new ArrayList<TextRange>();
        for (int i = 0; i < len - 1; i++) {
            if (inComment) {
                if (text.startsWith(BLOCK_COMMENT_END, i)) {
                    end = i + BLOCK_COMMENT_END.length();
                    ranges.add(TextRange.forOffsetLength(start, end - start));
                    inComment = false;
                }
            } else {
                if (text.startsWith(BLOCK_COMMENT_START, i)) {
                    start = i;
                    i++;
                    inComment = true;
                }
            }
        }
        return ranges;
    }

    /**
     * If any line, once trimmed, does not start with "//" (a blank line counts), "//" is inserted
     * at column 0 of every line. Otherwise the "//" at the offset ASTUtils.findFirstNonWS gives
     * for each line is deleted. Each line runs from its start to the next collected start, and the
     * last line runs to the end of the text. Example: for "a\n//b" the first line is uncommented,
     * so "//" goes in at 0 and 2, giving "//a\n////b".
     */
    private static void toggleComment(IQMLModelContext context, String text,
            int[] lines) {

        boolean addLineComment = false;

        for (int i = 0; i < lines.length; i++) {
            if (i < lines.length - 1) {
                String subStr = text.substring(lines[i], lines[i + 1]);
                String tmp = subStr.trim();
                if (!tmp.startsWith(LINE_COMMENT)) {
                    addLineComment = true;
                    break;
                }
            } else {
                String subStr = text.substring(lines[i]);
                String tmp = subStr.trim();
                if (!tmp.startsWith(LINE_COMMENT)) {
                    addLineComment = true;
                    break;
                }
            }
        }

        List<DocumentEdit> edits = new ArrayList<DocumentEdit>();

        int pos = -1;

        if (addLineComment) {
            for (int i = 0; i < lines.length; i++) {
                DocumentEdit de = new DocumentEdit(lines[i], 0, LINE_COMMENT);
                edits.add(de);
            }
        } else {
            for (int i = 0; i < lines.length; i++) {
                if (i < lines.length - 1) {
                    pos = ASTUtils.findFirstNonWS(text, lines[i], lines[i + 1]);
                } else {
                    pos = ASTUtils.findFirstNonWS(text, lines[i], text.length());
                }
                DocumentEdit de = new DocumentEdit(pos,
                        LINE_COMMENT.length(), BLANK);
                edits.add(de);
            }
        }
        context.applyEdits("ToggleComment", edits); //$NON-NLS-1$
    }

    /**
     * Walks through the range one offset at a time and jumps past each comment it finds. Every
     * comment overlapping the range, including one that starts before it, is therefore returned
     * once, in ascending order.
     */
    private static List<TextRange> findBlockComments(String text,
            TextRange range) {
        int start = range.getOffset();
        int end = range.getOffset() + range.getLength();
        List<TextRange> ranges = new ArrayList<TextRange>();
        List<TextRange> allComments = findAllBlockComments(text);
        while (start < end) {
            TextRange tr = findBlockComment(allComments, start);
            if (tr != null) {
                ranges.add(tr);
                start = tr.getOffset() + tr.getLength();
            } else {
                start++;
            }
        }
        return ranges;
    }

    /**
     * Returns the first comment whose half-open span from offset to offset + length contains pos,
     * or null when pos lies outside all of them.
     */
    private static TextRange findBlockComment(List<TextRange> comments, int pos) {
        Iterator<TextRange> iterator = comments.iterator();
        while (iterator.hasNext()) {
            TextRange range = iterator.next();
            if (pos >= range.getOffset()
                    && pos < range.getOffset() + range.getLength()) {
                return range;
            }
        }
        return null;
    }

    private static TextRange expandTextRange(String text, TextRange range) {

        // Inclusion of text inside a string is not relevant.
        // Look backward from the start of the range.
        int st = range.getOffset();
        // Stops on the opening quote, which isQuoted reports as outside. Example: in x: "abc"
        // followed by a newline, selecting the b at 5 moves the start to 3 and the end to 8, so
        // the range covers the whole literal with both quotes.
        while (st > 0 && isQuoted(text, st)) {
            st--;
        }

        // Look forward from the end of the range.
        int end = range.getOffset() + range.getLength();
        int lineEnd = findEndOfLine(text, end);
        // The end is capped at the line end, so a string is never followed past its own line.
        while (end < lineEnd && isQuoted(text, end)) {
            end++;
        }

        // Absorb a line comment on the line of the start
        if (isLineComment(text, st)) {
            // Applies only when the start's line begins, after spaces or tabs, with "//"; the
            // whole line is then taken in from column 0.
            st = findBeginningOfLine(text, st);
        }

        // Absorb a line comment on the line of the end
        if (isLineComment(text, end)) {
            // The end moves to the start of the following line so the whole commented line is
            // enclosed.
            end = findBeginningOfNextLine(text, end);
            if (end == -1) {
                // With no following line, lineEnd is used if it holds a newline, otherwise lineEnd
                // + 1, which is the text length when lineEnd is the last index.
                end = text.charAt(lineEnd) == LINE_END ? lineEnd : lineEnd + 1;
            }
        }
        return TextRange.forOffsetLength(st, end - st);
    }

    /**
     * Only a "//" at the start of the line counts; a "//" after code on the same line does not.
     */
    private static boolean isLineComment(String text, int pos) {
        int offset = findBeginningOfLine(text, pos);
        while (offset < text.length()
                && (text.charAt(offset) == ' ' || text.charAt(offset) == '\t')) {
            offset++;
        }
        return text.startsWith(LINE_COMMENT, offset);
    }

    /**
     * Counts unescaped double quotes from the line start up to pos and returns the state before
     * pos's own character. An opening quote therefore reads as outside and a closing one as
     * inside. A quote preceded by a backslash does not toggle, single quotes are not tracked, and
     * a pos at the line end returns false.
     */
    private static boolean isQuoted(String text, int pos) {
        int begin = findBeginningOfLine(text, pos);
        int end = findEndOfLine(text, pos);
        boolean insideQuote = false;
        int i;
        for (i = begin; i < end; i++) {
            if (i == pos) {
                return insideQuote;
            }
            char ch = text.charAt(i);
            if (ch == DOUBLE_QUOTE) {
                if (i > 0) {
                    if (text.charAt(i - 1) == BACK_SLASH) {
                        continue;
                    } else {
                        if (i == pos) {
                            return false;
                        }
                        insideQuote = !insideQuote;
                    }
                } else {
                    if (i == pos) {
                        return false;
                    }
                    insideQuote = !insideQuote;
                }
            }
        }
        return false;
    }

    /**
     * Find the offset of the start of the line.
     */
    public static int findBeginningOfLine(String text, int pos) {
        pos--;
        while (pos >= 0) {
            char ch = text.charAt(pos);
            if (ch == LINE_END) {
                return pos + 1;
            }
            pos--;
        }
        return 0;
    }

    /**
     * Find the offset of the end of the line. This is where newline would go.
     */
    public static int findEndOfLine(String text, int pos) {
        int lastPos = text.length() - 1;
        while (pos < lastPos) {
            if (text.charAt(pos) == LINE_END) {
                break;
            }
            pos++;
        }
        if (pos > lastPos) {
            pos = lastPos;
        }
        return pos;
    }

    /**
     * Returns -1 for a negative pos, for a pos on or after the last character, and when the
     * newline found is the last character. Example: in "ab\ncd" pos 0 gives 3, while in "ab\n" it
     * gives -1.
     */
    private static int findBeginningOfNextLine(String text, int pos) {
        if (pos < 0 || pos >= text.length() - 1) {
            return -1;
        }
        if (text.charAt(pos) == LINE_END) {
            return pos + 1;
        }
        pos += 1;
        while (pos < text.length()) {
            if (text.charAt(pos) == LINE_END) {
                break;
            }
            pos++;
        }
        if (pos < text.length() - 1) {
            return pos + 1;
        }
        return -1;
    }

    /**
     * True when pos is 0 or the character before it is a newline.
     */
    private static boolean isLineStart(String text, int pos) {
        int start = findBeginningOfLine(text, pos);
        if (start == pos) {
            return true;
        } else {
            return false;
        }
    }

}
