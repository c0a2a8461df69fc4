package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.ParserTextUtils;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the text edits that reformat whitespace and comments in one QML document; the comment
 * and error extras are gathered once from the tree at construction.
 */
final class FormatterContext implements IFormatterContext {

    /**
     * Edits are kept sorted by offset where comment handling inserts them through getEditPosition;
     * plain resolve calls only append.
     */
    private final List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
    private final List<ASTExtra> extras = new ArrayList<ASTExtra>();

    private final String text;
    private final String lineDelimiter;
    public static final String TOKEN_RBRACE = "}"; //$NON-NLS-1$
    public static final String TOKEN_ASTERIX = "*"; //$NON-NLS-1$
    public static final String TOKEN_ML_COMMENT_START = "/*"; //$NON-NLS-1$
    public static final String TOKEN_ML_COMMENT_END = "*/"; //$NON-NLS-1$

     /**
      * Helper string variables to aid with comparing if
      * called from Indent or Format operations
     */
    public static final String PURPOSE_FORMAT = "FORMAT"; //$NON-NLS-1$
    public static final String PURPOSE_INDENT = "INDENT"; //$NON-NLS-1$

    /**
     * Compared by reference with PURPOSE_INDENT below, so setPurpose must be given that same
     * constant for the check to match.
     */
    private String purpose = PURPOSE_FORMAT;

    /**
     * Not guarded against going below zero; every increment here is paired with a decrement in the
     * same branch.
     */
    private int indentLevel = 0;

    /**
     * Set when the comment just passed swallowed its trailing line delimiter, so countNeedLines
     * counts that delimiter as a line already present.
     */
    private boolean hasDelimiterBeforeSpaceStart = false;

    /**
     * Every ASTExtra in the tree is listed here in visit order, and resolve scans them in that
     * order.
     */
    FormatterContext(IQMLParserContext context, ASTQML qml) {
        this.text = context.getText();
        this.lineDelimiter = context.getDefaultLineDelimiter();
        qml.accept(new ASTVisitor.Adapter() {

            @Override
            public State visit(ASTExtra element) {
                extras.add(element);
                return super.visit(element);
            }

        });
    }

    public String getText() {
        return text;
    }

    /***
     * Increase the current indent level
     */
    public void incrementIndent() {
        indentLevel++;
    }

    /***
     * Decrease the current indent level
     */
    public void decrementIndent() {
        indentLevel--;
    }

    /***
     * Get the current indent level
     */
    public int getIndent() {
        return indentLevel;
    }

    /***
     * Reduce the existing list of edits to those that overlap in a given range.
    */
    public void filter(TextRange textRange) {
        if (textRange != null) {
            filter(textRange.getOffset(), textRange.getLength());
        }
    }

    /***
     * Reduce the existing list of edits to those that overlap in a given range.
    */
    public void filter(int rangeOffSet, int rangeLength) {
        // A negative offset or length leaves the edit list untouched instead of clearing it.
        if (rangeOffSet < 0 || rangeLength < 0) {
            return;
        }
        //filter edits to only those falling within the range
        for (Iterator<DocumentEdit> iterator = edits.iterator(); iterator.hasNext();) {
            DocumentEdit edit = iterator.next();
            //range and edit must either partially overlap or exactly match
            //less than offset OR greater than end
            if ((rangeOffSet + rangeLength) < edit.getOffset()
                    || rangeOffSet > edit.getOffset() + edit.getLength()) {
                iterator.remove();
            }
        }
    }

    /***
     * Return all document edits cached
     * @return {@link List} of {@link DocumentEdit}
     */
    public List<DocumentEdit> getEdits() {
        // Returns the live list, so callers that change it change this context's edits.
        return edits;
    }

    /***
     *  Set the String PURPOSE for this context
     * @param purpose
     */
    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    /***
     * Resolve the substring that falls between the given range
     * indicated by <code>start<code> and <code>end<code>.
     *
     * Space is checked for both whitespace characters and white space/comments.
     * Any non-whitespace character not part of an <code>ASTComment<code> will result in the document
     * state being considered invalid. The <code>space<code> instance will determine the final
     * state of the text.
     *
     *
     * @param start The first offset to evaluate
     * @param end The last offset to evaluate
     * @param space The Space instance required
     */
    public void resolve(int start, int end, Space space) {
        // Offsets are checked before any scan so that substring calls below cannot fail on a
        // reversed or negative interval.
        if (start > end) {
            throw new RuntimeException("Invalid space: " + start + " <= " + end);//$NON-NLS-1$ //$NON-NLS-2$
        }
        if (start < 0) {
            throw new RuntimeException("Invalid start offset: " + start + " >= " + 0);//$NON-NLS-1$ //$NON-NLS-2$
        }
        if (end < 0) {
            throw new RuntimeException("Invalid end offset: " + end + " >= " + 0);//$NON-NLS-1$ //$NON-NLS-2$
        }
        // An empty interval that must stay empty needs no edit.
        if (start == end && space.isEmpty()) {
            return;
        }
        boolean breakForError = false;
        for (ASTExtra extra : extras) {
            // Any error element touching the interval, endpoints included, makes the whole
            // interval skipped, leaving its text unchanged.
            if (extra.isErrorElement() && ASTUtils.containsInclusive(extra, start, end)) {
                breakForError = true;
                break;
            }
        }
        // if space contains errors, just ignore formatting
        if (!breakForError) {
            int spaceStart = start;
            // The purpose of this is to find semicolons
            // If resolve is called on a statement, we need to know which delimiters occur
            // so we can make sure the semicolon is at the end
            // If there are ML comments in between \n chars, they will not matter
            int spaceEnd = start;
            boolean spaceStartConsumesNewLine = false;
            boolean spaceHasSemic = false;
            for (ASTExtra item : extras) {
                int cmtStartCharIndex = item.getStartCharIndex();
                int cmtStopCharIndex = item.getStopCharIndex();
                // True when the interval ends right before a closing brace; the indent is then
                // raised briefly so comment lines line up one level deeper than the brace.
                boolean specIndentFlag = text.startsWith(TOKEN_RBRACE, end);
                boolean consumesNewLine = false;
                String reqText = "";
                ASTComment comment = null;
                if (item instanceof ASTComment) {
                    comment = (ASTComment)item;
                    if (comment.isLineComment()) {  // trim line comments
                        // A line comment is widened to include its line delimiter, so the space
                        // after it starts on the next line and the newline is not counted twice.
                        int delimIndex = ParserTextUtils.startsWith(ParserTextUtils.DELIMITERS, text,cmtStopCharIndex);
                        if (delimIndex >= 0) {
                            consumesNewLine = true;
                            cmtStopCharIndex += ParserTextUtils.DELIMITERS[delimIndex].length();
                        }
                    }
                }

                // are we contained in the space to be formatted?
                if ((spaceStart <= cmtStartCharIndex) && (cmtStopCharIndex <= end)) {
                    spaceEnd = cmtStartCharIndex; // set this first in case we decide to continue
                    // finish resolving the non-whitespace until here
                    int semiIndex = text.indexOf(space.getSpecialChar(), spaceStart);
                    if ((semiIndex >= 0) && (semiIndex <= spaceEnd)) {
                        // first do space until here
                        resolve(spaceStart, semiIndex, Space.NONE);
                        // now update the start
                        spaceStart = semiIndex + 1;
                        spaceHasSemic = true;
                    }
                    int[] startDelim = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, text, spaceStart);
                    spaceStartConsumesNewLine = consumesNewLine;
                    // Check with first condition: first stmt in Blk
                    if(spaceStart == 0) {
                        // We dont want to add any new-lines after formatting the first stmt
                        resolve(spaceStart, spaceEnd, Space.NONE);
                        //move past Comment
                        spaceStart = cmtStopCharIndex;
                        hasDelimiterBeforeSpaceStart = consumesNewLine;
                        // move to next goal post
                        int tempEnd = ASTUtils.findFirstNonWS(text, spaceStart, end); 
                        resolve(spaceStart, tempEnd, Space.AUTO_NEW_LINE);
                        spaceStart = tempEnd;
                        hasDelimiterBeforeSpaceStart = consumesNewLine;

                    } else if((startDelim[0] >= 0) &&
                            (startDelim[0] >= spaceStart) && (startDelim[0] <= spaceEnd)) {
                     // At this point, we have encountered a delimiter (\n) between prev interval and current line->Block Stmt
                    // Here I check a couple of things:

                        // 1. Is the delim at the start of the current Stmt that mentions '}' ?
                        //    If yes then increment indentLevel so that the new-line result below yields the correct indent
                        if(specIndentFlag) {
                            incrementIndent();
                        }
                        // 2. If the interval and the stmt are on separate lines, let the space with new-line do its job
                        int needLines = ASTUtils.countNewLineCharsWS(text, spaceStart, cmtStartCharIndex);
                        // A newline is forced only if the original text already had one between
                        // spaceStart and the comment, so a comment stays on its own line only
                        // where it was written that way.
                        if(needLines > 0) {
                            resolve(spaceStart, spaceEnd, Space.NEW_LINE);
                        }
                        // 3. Now do the same thing as 1., by decrementing indentLevel
                        if(specIndentFlag) {
                            decrementIndent();
                        }
                        //move past Comment
                        spaceStart = cmtStopCharIndex;
                        hasDelimiterBeforeSpaceStart = consumesNewLine;


                    } else {

                        // prev interval-->Auto new-line case
                        int len = ParserTextUtils.DELIMITERS[2].length();
                        // Looks back by one delimiter's length to see whether a delimiter lies
                        // just before spaceStart; near offset zero there is nothing to look back
                        // at.
                        if(spaceStart - len > 0) {
                            int[] prevDelim = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, text, spaceStart - len);
                            if ((prevDelim[0] >= 0) && (prevDelim[0] < spaceStart)) {
                                // the stmt in this case will fall on separate line, so let the space with hasPrevNL do its job
                                if (specIndentFlag) {
                                    incrementIndent();
                                    reqText = space.createSpaceText(false/*dummy for now*/, false, 0/*dummy*/, lineDelimiter, indentLevel);
                                    decrementIndent();
                                } else {
                                    reqText = space.createSpaceText(false/*dummy for now*/, false, 0/*dummy*/, lineDelimiter, indentLevel);
                                }

                                int[] reqDelim = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, reqText, 0);
                                if(reqDelim[0] >= 0) {
                                    // The delimiter is dropped from the generated text because the
                                    // previous line already ends with one.
                                    reqText = reqText.replaceAll(ParserTextUtils.DELIMITERS[reqDelim[1]],"");
                                }

                                int checkSemiCol = reqText.indexOf(space.getSpecialChar());

                                if(checkSemiCol >= 0) {
                                    spaceHasSemic = true;
                                    // Indent width is four spaces per level; at level 2 the
                                    // special character becomes 7 spaces (8 - 1).
                                    int currIndent = indentLevel * "    ".length();
                                    String indentStr = getCurrIndentSpaces(currIndent - 1);
                                    reqText = reqText.replace(space.getSpecialChar()+"", indentStr);
                                }
                                // In indent mode an edit is added even when the text already
                                // matches.
                                if (!text.substring(spaceStart, spaceEnd).equals(reqText) || purpose == PURPOSE_INDENT) {
                                    edits.add(new DocumentEdit(spaceStart, spaceEnd - spaceStart, reqText));
                                }
                            } else {
                                resolve(spaceStart, spaceEnd, Space.SINGLE_SPACE);
                            }
                        } else {
                            resolve(spaceStart, spaceEnd, Space.NONE);
                        }
                        spaceStart = cmtStopCharIndex;
                        hasDelimiterBeforeSpaceStart = consumesNewLine;
                    }
                    // Multi-line comments have their inner lines re-indented after the space
                    // before them is settled.
                    if(!comment.isLineComment()) {
                        resolveMultilineBlockComments(comment, specIndentFlag);
                    }
                    continue;
                } else if (cmtStopCharIndex <= end) {
                    if ((spaceStart < 0) || (cmtStopCharIndex > spaceStart)) {
                        spaceStart = cmtStopCharIndex;
                        hasDelimiterBeforeSpaceStart = consumesNewLine;
                        spaceStartConsumesNewLine = consumesNewLine;
                    }
                } else if (cmtStopCharIndex > end && cmtStartCharIndex < end) {
                    return;
                }
            } // for (ASTExtra item : extras) END
            int checkForEnd;
            boolean hasSemic;
            if (space.hasSpecialChar()) {
                ASTUtils.WSSearchResult result = ASTUtils.findFirstNonWS(text, spaceStart, end, space.getSpecialChar());
                checkForEnd = result.getNonWSIndex();
                hasSemic = result.getSpecialCharCount() > 0;
            } else {
                checkForEnd = ASTUtils.findFirstNonWS(text, spaceStart, end);
                hasSemic = false;
            }
            // The rest must be whitespace, or a semicolon; anything else means the AST offsets do
            // not match the text.
            if (checkForEnd == end || text.charAt(checkForEnd) == ';') {
                int needLineCount = countNeedLines(spaceStart, end, space);
                String requiredText = space.createSpaceText(hasSemic, hasDelimiterBeforeSpaceStart, needLineCount, lineDelimiter, indentLevel);

                /*This block of code takes care of removing the semicolon from
                 * the whitespace text depending on if the end block has a semicolon
                 * or if there was a semicolon encountered in between start and end
                */
                int checkSemiIndex = requiredText.indexOf(space.getSpecialChar());
                // Once a semicolon is already present in the interval, the generated one is
                // dropped so it is not written twice.
                if((spaceHasSemic && (checkSemiIndex >= 0))) {
                    if(spaceStartConsumesNewLine) {
                        requiredText = requiredText.replace(space.getSpecialChar()+"","");
                    } else {
                        requiredText = requiredText.replace(space.getSpecialChar()+"","");
                    }
                } else if((checkSemiIndex >= 0)) {
                    spaceHasSemic = true;
                    if(spaceStartConsumesNewLine) {
                        requiredText = requiredText.replace(space.getSpecialChar()+"","");
                    }
                }

                if (!text.substring(spaceStart, end).equals(requiredText) || purpose == PURPOSE_INDENT) {
                    edits.add(new DocumentEdit(spaceStart, end - spaceStart, requiredText));
                }
            } else {
                throw new IllegalStateException("Only whitespaces should be found at interval: [" + spaceStart + "," + end + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Reset so the flag does not carry into the next resolve call.
            this.hasDelimiterBeforeSpaceStart = false;
        }
    }

    /**
     * Decides how many newlines the space should hold: at most one at document edges, none for
     * NONE, otherwise up to two, keeping one blank line at most.
     */
    private int countNeedLines(int spaceStart, int end, Space space) {

        int orgLines = ASTUtils.countNewLineCharsWS(text, spaceStart, end);
        orgLines = hasDelimiterBeforeSpaceStart ? ++orgLines : orgLines;
        int needLines = 0;
        if(spaceStart == 0 || end == text.length()) {
            needLines = orgLines > 0 ? 1 : 0;
        } else if (space == Space.NONE){
            return 0;
        } else {
            // more than one line
            needLines = orgLines > 1 ? 2 : orgLines;
        }
        // A delimiter already eaten by a comment counts as one of the lines, so one is subtracted;
        // otherwise newline spaces away from document end get at least one line.
        needLines = hasDelimiterBeforeSpaceStart ? needLines == 0 ? 0 : needLines - 1 : (
                (space == Space.KEEP_SEMIC_NEW_LINE || space == Space.OPT_SEMIC_NEW_LINE ||
                        space == Space.NEW_LINE || space == Space.DOUBLE_NEW_LINE) && (end < text.length()) ?
                needLines == 0 ? 1 : needLines : needLines);

        return needLines;
    }

    public String getCurrIndentSpaces(int length) {
        String result = "";
        for(int j = 0; j < length; j++) {
            result += " ";
        }
        return result;
    }

    /**
     * Re-indents the inner lines of a block comment so each starts with the indent plus a space,
     * then an asterisk where one is expected, and trims trailing spaces.
     */
    private void resolveMultilineBlockComments(ASTComment comment,boolean specIndentFlag) {
        int startIndx = comment.getStartCharIndex();
        int endIndx = comment.getStopCharIndex();

        if(specIndentFlag) {
            incrementIndent();
        }
        int currIndent = indentLevel * "    ".length();
        String indentStr = getCurrIndentSpaces(currIndent);

        int[] k = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, text, startIndx);
        int offSet = -1;
        int length = -1;
        String tempStr = "";
        int textEnd = -1;
        int spaceLen = -1;
        int preElmtEnd = -1;
        int numNLchars = -1;

        // Only runs when the comment spans lines; a single-line block comment needs no line edits.
        if(k[0] >= 0 && k[0] < endIndx && k[0] > startIndx) {
            tempStr = text.substring(startIndx, k[0]);
            textEnd = startIndx + tempStr.trim().length();
            spaceLen = (startIndx + tempStr.length()) - textEnd;

            preElmtEnd = ASTUtils.findPreviousNWS(text, startIndx - 1);
            if(preElmtEnd >= 0) {
                numNLchars = ASTUtils.countNewLineCharsWS(text, preElmtEnd, startIndx);
                // The comment shares a line with earlier code, so earlier edits in that gap are
                // dropped and replaced by a line break plus indent.
                if(numNLchars == 0) {
                    List<DocumentEdit> tempEdits = new ArrayList<DocumentEdit>();
                    DocumentEdit lineEdit;
                    for (DocumentEdit ed : edits) {
                        // remove all document edits start offset between preElmtEnd and startIndx
                        if(!(ed.getOffset() >= preElmtEnd && ed.getOffset() <= startIndx)) {
                            tempEdits.add(ed);
                        }
                    }
                    edits.clear();
                    for (DocumentEdit ed : tempEdits) {
                        edits.add(ed);
                    }
                    lineEdit = new DocumentEdit(preElmtEnd + 1,startIndx-preElmtEnd - 1,"\n"+getCurrIndentSpaces(currIndent));
                    int pos = getEditPosition(lineEdit);
                    if(!edits.contains(lineEdit) && (ASTUtils.isEditChangeTxt(lineEdit, text))) {
                        edits.add(pos,lineEdit);
                    }
                }
            }
            DocumentEdit ed3 = null;
            if(spaceLen >= 0 && (textEnd < endIndx) ) {
                ed3 = new DocumentEdit(textEnd, spaceLen, "");
                int j = getEditPosition(ed3);
                if(ed3 != null && !edits.contains(ed3) && (ASTUtils.isEditChangeTxt(ed3, text))) {
                    edits.add(j,ed3);
                }
            }
        }
        // Walks each delimiter inside the comment and checks the line after it.
        while(k[0] >= 0 && k[0] < endIndx) {
            offSet = k[0] + ParserTextUtils.DELIMITERS[k[1]].length();
            int textStart = ASTUtils.findFirstNonWS(text, offSet, endIndx);
            length = textStart - offSet;

            k = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, text, offSet);
            // The last line has no delimiter after it, so it is treated as ending at the text end.
            if(k[0] < 0) {
                k[0] = text.length() ;
                k[1] = 1;
            }
            if(textStart >= k[0]) {
                textStart = offSet;
                length = 0;
            }

            tempStr = text.substring(textStart, k[0]);
            textEnd = textStart + tempStr.trim().length();
            spaceLen = (textStart + tempStr.length()) - textEnd;

            String prefix = "";
            if(textEnd < textStart + 3) {
                prefix = text.substring(textStart, textEnd);
            } else {
                prefix = text.substring(textStart, textStart + 3);
            }

            // Start of the line holding textStart; lastIndexOf gives -1 when there is none, so the
            // result is at least 0 and the guard below never fires.
            int nLineIndx = text.lastIndexOf("\n", textStart) + 1;
            if(nLineIndx < 0) {
                nLineIndx = text.length();
            }

            if(((textStart - nLineIndx) != (currIndent + 1)) ||
                    ((!((prefix.startsWith("* ") || prefix.startsWith(TOKEN_ML_COMMENT_END)) && spaceLen == 0) &&
                            !(prefix.startsWith(TOKEN_ASTERIX) && (spaceLen == 1))))){

                DocumentEdit ed = null;
                DocumentEdit ed1 = null;
                DocumentEdit ed2 = null;

                ed = new DocumentEdit(offSet, length, "");

                String sample = "";
                if(textEnd < offSet+length+3) {
                    sample = text.substring(offSet+length, textEnd);
                } else {
                    sample = text.substring(offSet+length, offSet+length+3);
                }
                // In this case, adding a space before the '*'
                if(sample.startsWith(TOKEN_ML_COMMENT_START) || (sample.trim().startsWith(TOKEN_ML_COMMENT_END)) ||
                        sample.trim().startsWith(TOKEN_ASTERIX)) {
                    if(sample.startsWith(TOKEN_ML_COMMENT_END) || (sample.startsWith("* ")) || (sample.startsWith("**"))) {
                        ed1 = new DocumentEdit(offSet+length, 0, indentStr + " ");
                    } else if (sample.startsWith(TOKEN_ASTERIX)) {
                        // A bare asterisk is replaced so the line reads indent, space, asterisk,
                        // space.
                        ed1 = new DocumentEdit(offSet+length, 1, indentStr + " " + TOKEN_ASTERIX + " ");
                    }else {
                        ed1 = new DocumentEdit(offSet+length, 0, indentStr);
                    }
                } else {
                    ed1 = new DocumentEdit(offSet+length, 0, indentStr + " " + TOKEN_ASTERIX + " ");
                }

                if(spaceLen > 0) {
                    ed2 = new DocumentEdit(textEnd, spaceLen, "");
                }
                // The edits are inserted in offset order, each after the one before, so they stay
                // sorted for later position lookups.
                int i = getEditPosition(ed);
                if(ed != null && !edits.contains(ed) && (ASTUtils.isEditChangeTxt(ed, text))) {
                    edits.add(i,ed);
                    i++;
                }
                if(ed1 != null && !edits.contains(ed1) && (ASTUtils.isEditChangeTxt(ed1, text))) {
                    edits.add(i,ed1);
                    i++;
                }
                if(ed2 != null && !edits.contains(ed2) && (ed2.getOffset() < endIndx) &&
                        (ASTUtils.isEditChangeTxt(ed2, text))) {
                    edits.add(i,ed2);
                }
            }
        }
        if(specIndentFlag) { decrementIndent(); }
    }

    /**
     * Index of the first edit whose offset is not below de's, or the list size when all are below;
     * -1 for null.
     */
    private int getEditPosition(DocumentEdit de) {
        if(de == null) {
            return -1;
        }
        int i = 0;
        for (DocumentEdit edit : edits) {
            if(!(edit.getOffset() < de.getOffset())) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Handles the space between the end of a token and end; -1 on either side means there is
     * nothing to format.
     */
    public void resolve(int tokenStart, String tokenString, int end, Space space) {
        if (tokenStart != -1 && end != -1) {
            resolve(tokenStart + tokenString.length(), end, space);
        }
    }

    public void resolve(int tokenStart, String tokenString, ASTElement element, Space space) {
        if (tokenStart != -1 && element != null) {
            resolve(tokenStart + tokenString.length(), element.getStartCharIndex(), space);
        }
    }

    public void resolve(ASTElement element, int end, Space space) {
        if (element != null && end != -1) {
            resolve(element.getStopCharIndex(), end, space);
        }
    }

    public void resolve(ASTElement first, ASTElement second, Space space) {
        if (first != null && second != null) {
            resolve(first.getStopCharIndex(), second.getStartCharIndex(), space);
        }
    }

    public void resolve(ASTElement element) {
        if (element != null) {
            element.format(this);
        }
    }

    /**
     * Statements that allow a semicolon keep it; others make it optional.
     */
    public static Space resolveSemicNewLineSpace(ASTStatement statement) {
        return (statement != null && statement.isSemicolonAllowed())
            ? Space.KEEP_SEMIC_NEW_LINE
            : Space.OPT_SEMIC_NEW_LINE;
    }

    public static Space resolveSemicSingleSpace(ASTStatement statement) {
        return (statement != null && statement.isSemicolonAllowed())
            ? Space.KEEP_SEMIC_SINGLE_SPACE
            : Space.OPT_SEMIC_SINGLE_SPACE;
    }

    public static Space resolveSemicSingleSpace(ASTStatement statement, boolean required) {
        return (statement != null && statement.isSemicolonAllowed())
                ? (required ? Space.SEMIC_SINGLE_SPACE : Space.KEEP_SEMIC_SINGLE_SPACE)
                : Space.OPT_SEMIC_SINGLE_SPACE;
    }

}
