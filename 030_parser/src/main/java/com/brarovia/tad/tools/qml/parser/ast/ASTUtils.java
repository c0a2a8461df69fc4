package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.ParserTextUtils;
import com.brarovia.tad.tools.qml.parser.QMLParserUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * These are static helpers for the QML AST: XML dumps, lookups by character offset, merging,
 * formatting and indentation, and comment lookup.
 */
public final class ASTUtils {

    /**
     * This supplies extra text for each <AST> start tag in toXML; null adds nothing.
     */
    public static interface ASTElementDecorator {
        public String getAdditionalText(ASTElement elem);
    }

    public static Pattern Block_Comment_Head_Patternp = Pattern.compile("\\/\\*+(.*)");
    public static Pattern Block_Comment_End_Patternp = Pattern.compile("(.*?)?(\\*+\\/)$");
    public static Pattern Block_Comment_Body_Patternp = Pattern.compile("\\**(.*)");
    public static final String ID_ASTQMLNAMEDVALUE_NAME = "id";
    private static final String LF = "\n";
    /**
     * A constant denoting a NULL IQMLParserContext that cannot be successfully
     * parsed.
     */
    public static final IQMLParserContext NULL_CONTEXT = new NullParserContext();
    public static final String PROPERTY_ID = ID_ASTQMLNAMEDVALUE_NAME;

    private ASTUtils() {
    }

    public static int getDepth(final ASTElement elem) {
        int depth = 0;
        // The walk counts ancestors up to the root, so the root has depth 0 and an element
        // directly under it has depth 1.
        for (ASTElement e = elem, parent; (parent = e.getParent()) != null; e = parent) {
            // Parents of token type 164 do not add to the depth
            if (parent.getType() == QMLParser.QML_IMPORTS) {
                continue;
            }
            depth++;
        }
        return depth;
    }

    public static String toXML(final ASTElement elem) {
        return toXML(elem, false, null);
    }

    public static String toXML(final ASTElement elem, boolean showImports, final ASTElementDecorator decorator) {
        final StringBuilder sb = new StringBuilder();
        final int[] lastDepth = new int[1];
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(LF);
        sb.append("<ASTRoot>").append(LF);
        elem.accept(new ASTVisitor.Adapter() {
            @Override
            public ASTVisitor.State visit(ASTElement child) {
                // Import elements (token type 164) are only dumped on request
                if (!showImports && child.getType() == QMLParser.QML_IMPORTS) {
                    return ASTVisitor.State.CONTINUE;
                }

                // The +1 places top-level elements one level inside <ASTRoot>; lastDepth 0 means
                // no <AST> tag is open.
                int depth = getDepth(child) + 1;
                // The visitor has no leave callback, so open tags are closed when an element at
                // the same or a shallower depth arrives. For example, with the last depth 3 and
                // the new depth 2, two </AST> lines are written before the new tag opens.
                while (depth <= lastDepth[0]) {
                    indent(sb, lastDepth[0]--);
                    sb.append("</AST>").append(LF);
                }
                lastDepth[0] = depth;
                indent(sb, depth);
                sb.append("<AST class=\"").append(child.getClass().getSimpleName());

                final String value = child.getValueAsString();
                if (value != null && !ASTElement.isComment(child)) {
                    // Only double quotes are replaced, since the value sits inside a double-quoted
                    // attribute.
                    sb.append("\" value=\"").append(escapeQuotes(value));
                }
                sb.append("\" start=\"").append(child.getStartCharIndex());
                sb.append("\" stop=\"").append(child.getStopCharIndex()).append("\"");

                String type = null;
                // A type attribute is written only for these two token types.
                if (child.getType() == QMLParser.SingleLineComment) {
                    type = "single";
                } else if (child.getType() == QMLParser.MultiLineComment) {
                    type = "multi";
                }

                if (type != null) {
                    sb.append(" type=\"").append(type).append("\"");
                }

                String err = null;
                if (child.hasError()) {
                    err = "elem";
                }
                if (child.hasSubtreeError()) {
                    // The result is "elem", "tree" or "elem,tree".
                    err = err == null ? "tree" : (err + ",tree");
                }

                if (err != null) {
                    sb.append(" err=\"").append(err).append("\"");
                }

                if (decorator != null) {
                    String txt = decorator.getAdditionalText(child);
                    if (txt != null) {
                        // Decorator text is inserted verbatim inside the start tag, after the last
                        // attribute and before ">".
                        sb.append(txt);
                    }
                }

                sb.append(">").append(LF);
                return ASTVisitor.State.CONTINUE;
            }
        });
        // This closes every tag still open after the walk.
        while (1 <= lastDepth[0]) {
            indent(sb, lastDepth[0]--);
            sb.append("</AST>").append(LF);
        }
        sb.append("</ASTRoot>").append(LF);
        return sb.toString();
    }

    public static ASTQML dummyQMLParse(String text) {
        try {
            // Any exception yields null, and the list passed to the parser is discarded.
            return QMLParserUtil.parse(new ArrayList<>(), createStringParserContext(text));
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Performs an integrity check, as per
     * {@link ASTElement#integrityCheck(boolean)} for the given element and all
     * of its sub-elements.
     *
     * @param elem
     * the element
     * @param isStrict
     * a flag indicating whether or not to perform strict integrity checking
     */
    public static void integrityCheck(ASTElement elem, final boolean isStrict) {
        elem.accept(new ASTVisitor.Adapter() {
            @Override
            public final ASTVisitor.State visit(ASTElement child) {
                child.integrityCheck(isStrict);
                return ASTVisitor.State.CONTINUE;
            }
        });
    }

    private static String escapeQuotes(String value) {
        int i = value.indexOf('"');
        if (i == -1) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < value.length(); j++) {
            char ch = value.charAt(j);
            if (ch == '"') {
                sb.append("&quot;");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static void indent(StringBuilder sb, int count) {
        for (int i = 0; i < count; i++) {
            sb.append("    ");
        }
    }

    /*
     * Provides a Trivial ASTVisitor for collecting dump tokens.
     *
     */
    public static List<String> collectDumpTokens(ASTElement root) {
        final List<String> tokens = new ArrayList<String>();
        root.accept(new ASTVisitor.Adapter() {
            @Override
            public ASTVisitor.State visit(ASTElement elem) {
                // A true result skips the element's children. An element that dumps its children
                // through the visitor it receives must return true, or they are dumped twice.
                return elem.appendDumpTokens(this, tokens) ? ASTVisitor.State.SKIP : ASTVisitor.State.CONTINUE;
            }
        });
        return tokens;
    }

    /*
     * Shared Equals method
     */
    public static <T> boolean equals(T t1, T t2) {
        // This is null-safe: two nulls are equal, and one null is not equal to a non-null.
        return t1 != null ? t1.equals(t2) : t2 == null;
    }

    /*
     * Shared matches method
     */
    static boolean matches(ASTElement newElement, ASTElement oldElement) {
        return newElement != null ? newElement.matches(oldElement) : oldElement == null;
    }

    /*
     * Shared Merge (Single Element) method
     */
    static <T extends ASTElement> void mergeElement(T newElement, T oldElement) {
        if (newElement != null) {
            newElement.merge(oldElement);
        }
    }

    /*
     * Shared Merge (list) method
     */
    static <T extends ASTElement> void mergeList(List<T> newList, List<T> originalOldList) {
        // This works on a copy so the caller's list is untouched. A matched old element is removed
        // so that it pairs with at most one new element.
        List<T> oldList = originalOldList != null ? new ArrayList<T>(originalOldList) : null;
        if (newList != null) {
            for (T element : newList) {
                T found = null;
                if (oldList != null) {
                    for (T old : oldList) {
                        if (element.matches(old)) {
                            // Removing and then breaking at once keeps the iteration from
                            // continuing over the changed list.
                            oldList.remove(old);
                            found = old;
                            break;
                        }
                    }
                }
                // A new element without a match is merged with null, and old elements left
                // unmatched are dropped.
                element.merge(found);
            }
        }
    }

    public static void format(ASTQML qml, TextRange textRange) {
        if (qml == null) {
            return;
        }
        IQMLParserContext context = qml.getContext();
        context.assertWriteAccess();
        String text = context.getText();
        // A context without text, such as NULL_CONTEXT, makes this a silent no-op.
        if (text == null) {
            return;
        }

        try {
            FormatterContext fc = new FormatterContext(context, qml);
            qml.format(fc);
            // The edits are narrowed to the range before they are applied, and positions are
            // shifted with the same list afterwards.
            fc.filter(textRange);
            context.applyEdits(fc.getEdits(), null, null);
            shiftPositions(qml, fc.getEdits());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * This is like format but returns the edits without applying them, and returns null when there
     * is no QML or no text.
     */
    public static List<DocumentEdit> getFormatEdits(ASTQML qml,
                                                    TextRange textRange) {
        if (qml == null) {
            return null;
        }
        IQMLParserContext context = qml.getContext();
        context.assertWriteAccess();
        String text = context.getText();
        if (text == null) {
            return null;
        }

        try {
            FormatterContext fc = new FormatterContext(context, qml);
            qml.format(fc);
            fc.filter(textRange);
            return fc.getEdits();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /*
     * Number of spaces one tab stands for in indentation
     */
    private static final int tabSize = 4;

    public static void indent(ASTQML qml, IIndentCallBack callbck, TextRange tr) {
        if (qml == null) {
            return;
        }

        IQMLParserContext context = qml.getContext(); // This cursor should be
        // QMLParserContext
        // from Document or
        // StringBuilder
        context.assertWriteAccess();

        String text = context.getText(); // Get document text
        if (text == null) {
            return;
        }

        try {

            FormatterContext fc = new FormatterContext(context, qml);

            // Without a document nothing is edited.
            if (callbck.isDocumentExists()) { // Document Exists
                String docText = callbck.getDocumentText(); // Get Text from Document

                List<DocumentEdit> iEdits = new ArrayList<DocumentEdit>();

                // Declare regular variables
                int curPos = 0;
                int end = 0;
                DocumentEdit docEdit = null;
                int cLineStart = 0, cWSlen = 0, cTextStart = 0, currElmtStart = 0, elmtLineStart = 0, elmtWSlen = 0, elmtWSnoTabLen = 0,
                    pLineStart = 0, pWSlen = 0, pWSnoTabLen = 0, pTextStart = 0, countTabs = 0;
                int cLineEnd = 0, pLineEnd = 0;

                int[] checkEmptyNLindex = null;

                // ASTElements:
                ASTElement element = null;

                // If Text Range is filled
                if (!(tr == null || tr.getLength() == 0)) {

                    curPos = tr.getOffset();
                    // The range end is clamped to the document length.
                    end = Math.min(docText.length(), curPos + tr.getLength()); // end will be the end of tr length but can't exceed doc length
                    int[] currDelimIndex = callbck.getCurrentDelimiterIndex(docText, end);
                    
                    // The delimiter result is {index, position in DELIMITERS}. When the range ends
                    // exactly on a delimiter, end is moved past it so that this line ending is
                    // included.
                    if (currDelimIndex[0] == end) {  
                        end = calcLineEnd(currDelimIndex, end);
                    }
                    // find current line start
                    cLineStart = callbck.findLineStartOffset(curPos);
                    // find current text start
                    cTextStart = findFirstNonWS(docText, cLineStart, docText.length());
                    currDelimIndex = callbck.getCurrentDelimiterIndex(docText, cTextStart);

                    // This returns without edits when no delimiter follows the first text, so a
                    // range whose first text is on the last line is left unchanged.
                    if (currDelimIndex[0] < 0) {
                        return;
                    }
                    // Check for empty lines
                    checkEmptyNLindex = callbck.getCurrentDelimiterIndex(docText, cLineStart);
                    // findFirstNonWS treats line terminators as whitespace, so on a blank line
                    // cTextStart lands on a later line. A delimiter found after the line start but
                    // before the one after cTextStart marks the current line as empty.
                    if (checkEmptyNLindex[0] >= 0 && checkEmptyNLindex[0] < currDelimIndex[0]) { // If cTextStart is an empty line
                        cLineEnd = calcLineEnd(checkEmptyNLindex, end);
                        cWSlen = callbck.findWhiteSpaceLength(cLineStart, cLineEnd);
                    } else {
                        cLineEnd = calcLineEnd(currDelimIndex, end);
                        cWSlen = callbck.findWhiteSpaceLength(cLineStart, cTextStart);
                    }

                    // find previous line end
                    if (cLineStart > 0) {
                        // On the first line pLineEnd stays 0, so the "previous line" is the first
                        // line itself.
                        pLineEnd = cLineStart - 1;
                    }

                    // find previous line start - if cLineStart > 0, this is the start of the first line != "\n"
                    // ^^ if you do not need to go back certain amount of lines, just set pLineStart to cLineStart
                    pLineStart = callbck.findLineStartOffset(pLineEnd);

                    // find current previous line length
                    pWSlen = callbck.findWhiteSpaceLength(pLineStart, pLineEnd);

                    countTabs = callbck.countTabsInDocument(pLineStart, pLineStart + pWSlen);
                    // tabs can only be up to 4 spaces long so less the same count tabs spaces
                    pWSnoTabLen = pWSlen + (tabSize * countTabs) - countTabs;



                    if (qml != null) {
                        element = ASTUtils.getElementAtIndex(qml, cTextStart); // Need a check here for "}"
                        if (element == null) {
                            return;
                        }

                        currElmtStart = element.getStartCharIndex(); // Need a way to track this as well
                        // find element line start
                        elmtLineStart = callbck.findLineStartOffset(currElmtStart);
                        // find element length needed for indentation
                        elmtWSlen = callbck.findWhiteSpaceLength(elmtLineStart, currElmtStart);
                        countTabs = callbck.countTabsInDocument(elmtLineStart, elmtLineStart + elmtWSlen);
                        // tabs can only be up to 4 spaces long so less the same count tabs spaces
                        elmtWSnoTabLen = elmtWSlen + (tabSize * countTabs) - countTabs;

                    }

                    //---- Loop through selected range, find and indent strings found at the beginning of lines -----

                    // if cLineStart < end, this will allow for the loop to run through to the end of Text Range
                    while (cLineStart < end && cLineEnd <= (end + 1)) {
                        pTextStart = findFirstNonWS(docText, pLineStart, docText.length());
                        docEdit = indentHelper(curPos, cLineStart, cWSlen, cTextStart, pLineStart, pTextStart, docText, pWSlen, pWSnoTabLen,
                            countTabs, element, elmtWSnoTabLen, callbck, qml, fc);

                        // Duplicate edits, and edits that would leave the text as it is, are not
                        // collected.
                        if (docEdit != null && !iEdits.contains(docEdit)) {
                            if (isEditChangeTxt(docEdit, docText)) {
                                iEdits.add(docEdit);
                            }
                        }

                        // This is clamped to end so the loop stops once the next line would start
                        // past the range.
                        cLineStart = Math.min(end, callbck.findLineStartOffset(cLineEnd)); // Min of Text Range End or Line Start is stored
                        cTextStart = findFirstNonWS(docText, cLineStart, docText.length());
                        currDelimIndex = callbck.getCurrentDelimiterIndex(docText, cLineEnd);

                        if (cLineStart > 0) {
                            pLineEnd = cLineStart - 1;
                        }

                        // The document text is not changed until every line is computed, so the
                        // width of the edit just produced stands in for the previous line's width
                        // on the next pass. One character is dropped when the edit text holds a
                        // line break; for example, "\n" followed by 8 spaces gives 8.
                        if (docEdit != null) {
                            int x = countNewLineChars(docEdit.getText(), 0, docEdit.getText().length());
                            if (x > 0) { // if newline char is present then set to previous edit text before it
                                pWSnoTabLen = docEdit.getText().length() - 1;
                            } else { // if no newline char found then use the full length
                                pWSnoTabLen = docEdit.getText().length();
                            }
                        }

                        // find previous line start offset = to start's when initializing but after checking new line characters
                        pLineStart = callbck.findLineStartOffset(pLineEnd);

                        // find previous whitespace length
                        pWSlen = callbck.findWhiteSpaceLength(pLineStart, pLineEnd);

                        checkEmptyNLindex = callbck.getCurrentDelimiterIndex(docText, cLineStart);
                        // Blank lines skip the element lookup, keeping element and elmtWSnoTabLen
                        // from the last line that had text.
                        if (checkEmptyNLindex[0] >= 0 && checkEmptyNLindex[0] < currDelimIndex[0]) { // If cTextStart is an empty line && also if there is any
                                                                                                       // text afterwards
                            cLineEnd = calcLineEnd(checkEmptyNLindex, end);
                            cWSlen = callbck.findWhiteSpaceLength(cLineStart, cLineEnd);
                            continue;
                        }
                        if (currDelimIndex[0] < 0) {// If there is no next Delimiters (new\r\n charaters) set cLineEnd to end of Document
                            cLineEnd = cLineStart + docText.substring(cLineStart).length();
                            cWSlen = callbck.findWhiteSpaceLength(cLineStart, cLineEnd);
                        }

                        // With no element at the text start, the line end still advances and the
                        // previous element data is kept.
                        element = ASTUtils.getElementAtIndex(qml, cTextStart);
                        if (element == null) {
                            cLineEnd = calcLineEnd(currDelimIndex, end); // Need a check here for "}"
                            cWSlen = callbck.findWhiteSpaceLength(cLineStart, cTextStart);
                            continue;
                        }
                        currElmtStart = element.getStartCharIndex(); // Need a way to track this as well

                        // find element line start
                        elmtLineStart = callbck.findLineStartOffset(currElmtStart);

                        // If an earlier pass in this run already re-indents the element's own
                        // line, that edit's width is used instead of the unchanged document
                        // whitespace. Tabs are not expanded here; the edit text is taken as
                        // columns.
                        DocumentEdit d = null;
                        for (DocumentEdit i : iEdits) {
                            if (i.getOffset() == elmtLineStart) {
                                d = i;
                                break;
                            }
                        }

                        if (d != null) {
                            elmtWSlen = d.getText().length();
                            elmtWSnoTabLen = elmtWSlen;
                        } else {

                            // find element length needed for indentation
                            elmtWSlen = callbck.findWhiteSpaceLength(elmtLineStart, currElmtStart);
                            countTabs = callbck.countTabsInDocument(elmtLineStart, elmtLineStart + elmtWSlen);
                            // tabs can only be up to 4 spaces long so less the count tab spaces
                            elmtWSnoTabLen = elmtWSlen + (tabSize * countTabs) - countTabs;

                        }

                        cLineEnd = calcLineEnd(currDelimIndex, end); // Need a check here for "}"
                        cWSlen = callbck.findWhiteSpaceLength(cLineStart, cTextStart);

                    }

                } else { // If Text Range DOESN'T EXIST

                    // Without a range, only the line holding the cursor is indented.
                    curPos = callbck.getCurrentCursorPos(); // Get current position of cursor
                    // find current line start
                    cLineStart = callbck.findLineStartOffset(curPos);
                    // find current text start
                    cTextStart = findFirstNonWS(docText, cLineStart, docText.length());
                    // find current length
                    cWSlen = callbck.findWhiteSpaceLength(cLineStart, cTextStart);

                    // find previous line end
                    if (cLineStart > 0) {
                        pLineEnd = cLineStart - 1;
                    }

                    // find previous line start - if cLineStart > 0, this is the start of the first line != "\n"
                    // ^^ if you do not need to go back certain amount of lines, just set pLineStart to cLineStart
                    pLineStart = callbck.findLineStartOffset(pLineEnd);

                    // find current previous line length
                    pWSlen = callbck.findWhiteSpaceLength(pLineStart, pLineEnd);

                    countTabs = callbck.countTabsInDocument(pLineStart, pLineStart + pWSlen);
                    // tabs can only be up to 4 spaces long so less the same count tabs spaces
                    pWSnoTabLen = pWSlen + (tabSize * countTabs) - countTabs;

                    if (qml != null) {
                        element = ASTUtils.getElementAtIndex(qml, cTextStart);
                        if (element == null) {
                            return;
                        }

                        currElmtStart = element.getStartCharIndex(); // Need a way to track this as well
                        // find element line start
                        elmtLineStart = callbck.findLineStartOffset(currElmtStart);
                        // find element length needed for indentation
                        elmtWSlen = callbck.findWhiteSpaceLength(elmtLineStart, currElmtStart);
                        // tabs can only be up to 4 spaces long so less the same count tabs spaces
                        countTabs = callbck.countTabsInDocument(elmtLineStart, elmtLineStart + elmtWSlen);
                        // tabs can only be up to 4 spaces long so less the count tab spaces
                        elmtWSnoTabLen = elmtWSlen + (tabSize * countTabs) - countTabs;
                    }



                    //----- This is to capture only the regular behavior of Tab (Helper Method) -----

                    pTextStart = findFirstNonWS(docText, pLineStart, docText.length());
                    docEdit = indentHelper(curPos, cLineStart, cWSlen, cTextStart, pLineStart, pTextStart, docText, pWSlen, pWSnoTabLen, countTabs,
                        element, elmtWSnoTabLen, callbck, qml, fc);

                    if (docEdit != null && !iEdits.contains(docEdit)) {
                        if (isEditChangeTxt(docEdit, docText)) { // If tab press generates a new indent add to iEdits
                            iEdits.add(docEdit);
                        }
                    }

                }

                // --------- Apply edit to doc if there is no Error or Exception. -----------

                // If no errors do then apply edits as it is a valid edit
                context.applyEdits(iEdits, null, null); // List<DocumentEdits> generated from Indent
                shiftPositions(qml, iEdits);

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * This returns the index just past the delimiter, or end + 1 when none was found. For example,
     * a two-character delimiter at 10 gives 12.
     */
    private static int calcLineEnd(int[] currDelimIndex, int end) {
        return currDelimIndex[1] >= 0 ? 
                (currDelimIndex[0] + ParserTextUtils.DELIMITERS[currDelimIndex[1]].length()) 
                : end + 1;
    }

    // ----- Private Helper Methods ---- //

    /*
     * HELPER METHOD FOR indent() Finds & Stores Indentation Level and inserts Indentation in the Document
     * In order to reduce code complexity
     *
     * return: DocumenEdit documentEdits
     */
    private static DocumentEdit indentHelper(int curPos, int cLineStart, int cWSlen, int cTextStart, int pLineStart, int pTextStart, String docText,
        int pWSlen, int pWSnoTabLen, int countTabs, ASTElement element, int elmtWSnoTabLen, IIndentCallBack callbck, ASTQML qml, FormatterContext fc) {

        DocumentEdit de = null;
        int currIndentLevel = 0, cIndentOffset = 0, actualSpaceCount = 0, pIndentLevel = 0, pIndentOffset = 0;

        // The whole tree is formatted on every call. The edits are then narrowed to the line being
        // indented, and on return fc holds at most the one indent edit.
        fc.setPurpose("INDENT");
        qml.format(fc);

        // ---- PREVIOUS LINE ---- //
        if (pLineStart > 0) {
            pIndentOffset = pLineStart;
        }

        // find the previous line edit
        for (DocumentEdit edit : fc.getEdits()) { // The last matching edit in fc.getEdits() wins

            // An edit counts for the previous line when its range [offset, offset + length]
            // overlaps the previous line's leading whitespace. If several overlap, the last one
            // decides.
            if ((pIndentOffset + pWSlen) >= edit.getOffset() && pIndentOffset <= (edit.getOffset() + edit.getLength())) {// If Previous Line Start
                                                                                                                              // and Previous Line End
                                                                                                                              // is within edit range

                // This is an edit on the previous line,
                // so compute its indent level,
                // counting the tabs in the edit text
                String editText = edit.getText();
                countTabs = countTabs(editText, 0, editText.length());
                int x = countNewLineChars(editText, 0, editText.length());
                int len = 0;
                if (x > 0) { // if newline char is present then set to previous edit text before it
                    // This is the level from edit text: tabs count as tabSize, one character is
                    // dropped for the line break, and the result is divided by tabSize. For
                    // example, "\n", a tab and 4 spaces gives (6 - 1) - 1 + 4 = 8, which is level
                    // 2.
                    len = (editText.length() - 1) - countTabs + (tabSize * countTabs);
                } else { // if no newline char found then use the full length
                    len = editText.length() - countTabs + (tabSize * countTabs);
                }
                pIndentLevel = len / tabSize;
            }
        }

        // Captures last indentation level
        if (pIndentLevel < 0) {
            pIndentLevel = 0;
        }
        // ---- CURRENT LINE ---- //
        if (cLineStart > 0) {
            cIndentOffset = cLineStart;
        }

        // Only edits touching the current line's leading whitespace remain, and the first of them
        // gives the target level.
        fc.filter(cIndentOffset, cWSlen);
        if (!fc.getEdits().isEmpty()) {
            String editText = fc.getEdits().get(0).getText();
            // Now we need count of tab
            countTabs = countTabs(editText, 0, editText.length());
            int x = countNewLineChars(editText, 0, editText.length());
            int len = 0;
            if (x > 0) {
                len = (editText.length() - 1) - countTabs + (tabSize * countTabs);
            } else {
                len = editText.length() - countTabs + (tabSize * countTabs);
            }
            currIndentLevel = len / tabSize;
            if (currIndentLevel < 0) {
                currIndentLevel = 0;
            }

            ASTElement pElement = ASTUtils.getElementAtIndex(qml, pTextStart);
            if (pElement != null && pElement instanceof ASTComment && element instanceof ASTComment) {
                // Inside comments the level is copied, so the tabSize term below is 0 and the
                // previous line's column is kept.
                currIndentLevel = pIndentLevel; // This is set here to make sure adding to pIndentLevel
                actualSpaceCount = Math.max(0, pWSnoTabLen + (tabSize * (currIndentLevel - pIndentLevel)));
                // This is to capture all line comments including comments with an extra space
                // between the line comments and text in between (EXCLUDES first line comment with an additional space of the rest lines)  
                if (((ASTComment) pElement).isLineComment() || pElement != element || pLineStart == cLineStart) {
                    // <<<<--- Take note Here --->>>>> //
                    if (pElement instanceof ASTComment && !((ASTComment) pElement).isLineComment()) {
                        // After a block comment line, the column moves one to the left, never
                        // below 0. The else branch instead adds one when the block comment started
                        // on the previous line.
                        pWSnoTabLen = --pWSnoTabLen > 0 ? pWSnoTabLen : 0;
                    }
                    actualSpaceCount = Math.max(0, pWSnoTabLen + (tabSize * (currIndentLevel - pIndentLevel)));
                } else {
                    // This is to capture the first line comment with an additional space of the rest lines
                    ASTComment comment = (ASTComment) pElement;
                    int commentLineStart = callbck.findLineStartOffset(comment.startIndex);

                    if (commentLineStart == pLineStart) { // If the block comment starts on the previous line, add a space at the beginning
                        actualSpaceCount++;
                    }
                }
            } else {
                // <<<<--- Take note Here --->>>>> //
                // This is a regular indent when QML has to predict where indent should go next
                if (pElement instanceof ASTComment && !((ASTComment) pElement).isLineComment()) {
                    pWSnoTabLen = --pWSnoTabLen > 0 ? pWSnoTabLen : 0;
                }
                // Each level of difference moves tabSize columns, and the result is floored at 0.
                // For example, pWSnoTabLen 4, current level 2 and previous level 1 give 8.
                actualSpaceCount = Math.max(0, pWSnoTabLen + (tabSize * (currIndentLevel - pIndentLevel)));
            }

            // Special indentation for handling blocks/list/objects
            if (element != null && (element instanceof ASTBlock || element instanceof ASTList || element instanceof ASTObject)) {
                actualSpaceCount = elmtWSnoTabLen;
            }

            fc.getEdits().clear();
            // Add to DocumentEdit to maintain an oversight over the elementDocEdits.
            // this will help us position when tab is pressed.
            de = new DocumentEdit(cLineStart, cWSlen, fc.getCurrIndentSpaces(actualSpaceCount));

            fc.getEdits().add(de); // Keep only the indent edit for the current line

        } else { // Case when new edit is not generated from current position. Track previous
                       // position and use for current position
            if (element != null) {
                // Special indentation for handling blocks/list/objects
                if (element instanceof ASTBlock || element instanceof ASTList || element instanceof ASTObject) {
                    actualSpaceCount = elmtWSnoTabLen;
                } else {
                    actualSpaceCount = pWSnoTabLen;
                }

                // This is to handle when previous line is a line comment and with an extra space which makes the length of current line start's length
                // made to the extra space
                ASTElement pElement = ASTUtils.getElementAtIndex(qml, pTextStart);
                if (pElement != null && pElement instanceof ASTComment && element instanceof ASTComment) {
                    // This is for not capturing line comments
                    if (!((ASTComment) pElement).isLineComment() && pElement == element && pLineStart != cLineStart) {
                        // This is to capture the first line comment with an additional space of the rest lines
                        ASTComment comment = (ASTComment) pElement;
                        int commentLineStart = callbck.findLineStartOffset(comment.startIndex);

                        if (commentLineStart == pLineStart) { // If the block comment starts on the previous line, add a space at the
                            // beginning
                            actualSpaceCount++;
                        }
                    }
                }

                // Add to DocumentEdit to maintain an oversight over the elementDocEdits.
                // this will help us position when tab is pressed.
                de = new DocumentEdit(cLineStart, cWSlen, fc.getCurrIndentSpaces(actualSpaceCount));
                fc.getEdits().add(de);
            }

        }
        return de; // return the indent edit
    }

    public static int countNewLineChars(String text, int start, int end) {
        int numLines = 0;
        final String segment = text.substring(start, end);
        int offset = 0;

        while (offset < end) {
            String delimiter = "";
            // Caveat: Using a matcher could keep running till you find an available line,
            // running twice would be excessive, what we need is a look-ahead
            final int[] nextDelimiters = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, segment, offset);
            if (nextDelimiters[1] <= -1) {
                break;
            }

            else {
                delimiter = ParserTextUtils.DELIMITERS[nextDelimiters[1]];
                offset = nextDelimiters[0] + delimiter.length();
                numLines++;
            }

        }

        return numLines;

    }
    
    public static int countNewLineCharsWS(String text, int start, int end) {
        int numLines = 0;
        final String segment = text.substring(start, end);
        int offset = 0;
        boolean hasDelimiter = false;

        while (offset < end) {
            String delimiter = "";
            // Caveat: Using a matcher could keep running till you find an available line,
            // running twice would be excessive, what we need is a look-ahead
            final int[] nextDelimiters = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, segment, offset);
            if (nextDelimiters[1] <= -1) {
                break;
            }

            else {
                int nextPos = nextDelimiters[0];

                // The first delimiter always counts as a line
                if (hasDelimiter == false) {
                    numLines++;
                    hasDelimiter = true;
                } else {
                	// Check Whitespace between current position and next delimeter's position
                	// If there is only whitespace up to the delimiter, increment the number of lines
                    if (findFirstNonWS(segment, offset, nextPos) == nextPos) {
                        numLines++;
                    }
                }
                delimiter = ParserTextUtils.DELIMITERS[nextDelimiters[1]];
                offset = nextPos + delimiter.length();
            }

        }

        return numLines;

    }

    // This counts and returns the number of tabs from a given start position to end position
    public static int countTabs(String text, int start, int end) {
        int numTabs = 0;
        for (int offset = start; offset < end; offset++) {
            char c = text.charAt(offset);
            if (c == '\t') {
                numTabs++;
            }
        }
        return numTabs;
    }

    /**
     * Shifts positions of elements by specified list of edits.
     */
    static void shiftPositions(ASTQML qml, List<DocumentEdit> edits) {
        // A null parent and child index -1 mean the shift applies to the whole tree.
        shiftPositions(qml, null, -1, edits);
    }

    // passes arguments in a ShiftContext that is handed to every element
    static void shiftPositions(ASTQML qml, final ASTElement parent,
                               final int childIndex, final List<DocumentEdit> edits) {
        final ShiftContext sc = new ShiftContext(edits, parent, childIndex);
        qml.accept(new ASTVisitor.Adapter() {
            @Override
            public ASTVisitor.State visit(ASTElement element) {
                // ASTVisitor shiftPosition visitor is
                // visits elements from top to bottom
                element.shiftPositions(sc);
                return ASTVisitor.State.CONTINUE;
            }
        });
    }

    public static IQMLParserContext createStringBuilderParserContext(
        StringBuilder stringBuilder) {
        return new StringBuilderParserContext(stringBuilder);
    }

    public static IQMLParserContext createStringParserContext(
        final String content) {
        return new AbstractParserContext() {
            @Override
            public String getText() {
                return content;
            }
        };
    }

    public static void validateTextInSyncWithAST(String text, ASTQML qml) {
        // Make sure AST Integrity is OK, prior to validation.
        if (qml != null) {
            integrityCheck(qml, false);
        }

        // Note that this is based purely on text validation, no semantic
        // implications present.
        ASTQML textQML = QMLParserUtil.parse(new ArrayList<>(), ASTUtils.createStringParserContext(text));

        // Note that the AST should have nearly matching stop indicies, if it's
        // reparsed, meaning we'd want to correct the stop index for our first
        // text validation.
        if (qml != null && textQML != null) {
            int qmlStop = qml.getStopCharIndex();
            int textStop = textQML.getStopCharIndex();
            if (qmlStop != textStop) {
                // The reparsed root takes the AST's stop index, so a difference in that value
                // alone does not fail the check.
                textQML.setStopCharIndex(qmlStop); // Fail-safe
            }
        }

        String astDump = qml != null ? toXML(qml) : null;
        String textDump = textQML != null ? toXML(textQML) : null;

        // Two null dumps count as in sync. A parse failure here propagates, unlike in
        // dummyQMLParse.
        boolean equals = astDump != null ? astDump.equals(textDump) : textDump == null; // Don't
        // (ever)
        // use
        // ==
        // here
        if (!equals) {
            StringBuilder report = new StringBuilder();
            report.append("Text is not in-sync with AST where:").append(LF);
            report.append("==== Text ==== ").append(LF);
            report.append("Length: ").append(text.length()).append(LF);
            report.append("[");
            for (int i = 0; i < text.length(); i++) {
                // Character codes are listed so that invisible differences such as line endings
                // show up in the report.
                report.append((int) text.charAt(i));
                report.append(",");
            }
            report.append("]").append(LF);
            report.append(text);
            report.append("==== AST Dump ====").append(LF);
            report.append(astDump);
            report.append("==== Text Dump ====").append(LF);
            report.append(textDump);
            report.append("==== End ====");

            String reportString = report.toString();

            throw new IllegalStateException(reportString);
        }
    }

    public static ASTElement findChild(ASTElement elem, final int childFrom,
                                       final int childTo) {
        final ASTElement[] found = new ASTElement[1];
        elem.accept(new ASTVisitor.Adapter() {

            @Override
            public ASTVisitor.State visit(ASTElement elem) {
                int elemStart = elem.getStartCharIndex();
                int elemStop = elem.getStopCharIndex();
                // Trying to find an element that contains elements from child
                // offsets childFrom..childTo in its own offset range
                if (elemStart <= childFrom && elemStart <= childTo
                    && childFrom < elemStop && childTo <= elemStop) {
                    found[0] = elem;
                    return ASTVisitor.State.CONTINUE;
                }
                return ASTVisitor.State.SKIP;
            }
        });
        return found[0];
    }

    public static void createIdentityInDeep(ASTElement element) {
        element.merge(null);
    }

    /*
     *
     * Supports substring indexing that allows for first occurrence and last
     * occurrence search
     */
    public static int indexOf(String text, String subStr, int from, int to) {
        // The match must end before the exclusive bound "to". For example, "bc" in "abcabc" from 0
        // to 6 searches i = 0..4 and returns 1.
        to = to - (subStr.length() - 1); // Decrement offset to prevent search
        // from searching an index >
        // (text.length - subStrLen)
        for (int i = from; i < to; i++) {
            if (text.startsWith(subStr, i)) {
                return i;
            }
        }
        return -1;
    }

    public static int lastIndexOf(String text, String subStr, int from, int to) {
        // Here the start index is one greater than the last index indexOf tries, and startsWith
        // returns false past the end. For example, "bc" in "abcabc" from 0 to 6 tries 5 first and
        // returns 4.
        to = to - (subStr.length() - 1); // Decrement offset to prevent search
        // from searching an index >
        // (text.length - subStrLen)
        for (int i = to; i >= from; i--) {
            if (text.startsWith(subStr, i)) {
                return i;
            }
        }
        return -1;
    }

    static final class WSSearchResult {

        private final int nonWSIndex;
        private final int specialCharCount;

        WSSearchResult(int nonWSIndex, int specialCharCount) {
            this.nonWSIndex = nonWSIndex;
            this.specialCharCount = specialCharCount;
        }

        int getNonWSIndex() {
            return nonWSIndex;
        }

        int getSpecialCharCount() {
            return specialCharCount;
        }
    }

    /*
     * Finds the last non-whitespace character index going backwards from start,
     * or -1 if there is none after index 0.
     */
    static int findPreviousNWS(String segment, int start) {
        // Index 0 is never examined, so -1 is also returned when only the first character is
        // non-whitespace.
        for (int i = start; i > 0; i--) {
            char ch = segment.charAt(i);
            if (!isWhitespace(ch)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the first non-whitespace character index from segment staring at
     * index start to end of the segment (start of the segment is index null).
     * Any occurrences of specialChar (at least one occurrence) is also counted.
     *
     * @param segment
     * the source string
     * @param start
     * the starting index
     */
    public static WSSearchResult findFirstNonWS(String segment, int start, int end, char specialChar) {
        int specialCharCount = 0;
        int i = start;
        // Special characters are skipped like whitespace and counted. For example, "  ;; x" with
        // ';' gives index 5 with count 2. When nothing else is found, end is returned.
        for (; i < end; i++) {
            char ch = segment.charAt(i);
            if (!isWhitespace(ch)) {
                if (ch != specialChar) {
                    return new WSSearchResult(i, specialCharCount);
                } else {
                    specialCharCount++;
                }
            }
        }
        // Whitespace extends all the way to the end of the segment
        return new WSSearchResult(i, specialCharCount);
    }

    /*
     * Auto code completion/edit helper methods
     */
    /**
     * Finds the first non-whitespace character index from segment staring at
     * index start to end of the segment (start of the segment is index null).
     */
    public static int findFirstNonWS(String segment, int start, int end) {
        int i = start;
        // When the span is all whitespace this returns end, not -1, and line terminators count as
        // whitespace.
        for (; i < end; i++) {
            char ch = segment.charAt(i);
            if (!isWhitespace(ch)) {
                return i;
            }
        }
        // Whitespace extends all the way to the end of the segment
        return i;
    }

    /**
     * Finds the last non-whitespace character index from segment staring at
     * index end to start of the segment.
     */
    public static int findLastNonWS(String segment, int start, int end) {
        int i = end;
        // The result is exclusive, one past the last non-whitespace character, or start when
        // everything is whitespace. For example, "ab  " over 0..4 gives 2. start must not exceed
        // end.
        for (; start != i; i--) {
            char ch = segment.charAt(i - 1);
            if (!isWhitespace(ch)) {
                return i;
            }
        }
        // All Whitespace
        return i;
    }

    private static boolean isWhitespace(char ch) {
        switch (ch) {
            case 0x1680:
            case 0x180E:
            case 0x2000:
            case 0x2001: // Supposedly these are space characters specified by
            // Unicode
            case 0x2002:
            case 0x2003:
            case 0x2004:
            case 0x2005:
            case 0x2006:
            case 0x2007:
            case 0x2008:
            case 0x2009:
            case 0x200A:
            case 0x202F:
            case 0x205F:
            case 0x3000:
            case 0x9: // These are JS specified whitespace
            case 0xB:
            case 0xC:
            case 0x20:
            case 0xA0:
            // Line terminators are whitespace here, which lets findFirstNonWS run across lines.
            case 0xA: // Line terminators are treated as whitespace too
            case 0xD:
                return true;
        }

        return false;
    }

    public static boolean isParentChild(ASTElement parent, ASTElement child) {
        if (parent == null) {
            return false;
        }
        // An element counts as its own descendant, and a null child gives false.
        while (child != null) {
            if (parent == child) {
                return true;
            }
            child = child.getParent();
        }
        return false;
    }

    public static ASTElement getElementBeforeIndex(ASTElement element, final int index) {
        if (element != null && index >= 0) {
            final ASTElement[] best = new ASTElement[1];
            element.accept(new ASTVisitor.Adapter() {
                @Override
                public State visit(ASTElement element) {
                    int startCharIndex = element.getStartCharIndex();
                    int stopCharIndex = element.getStopCharIndex();
                    // Subtrees ending before the index are skipped, and the walk aborts at the
                    // first element starting after it. The stop index is inclusive here, so an
                    // element ending exactly at the index still qualifies.
                    if (stopCharIndex < index) {
                        return ASTVisitor.State.SKIP;
                    }
                    if (startCharIndex > index) {
                        return ASTVisitor.State.ABORT;
                    }
                    // best is replaced only by its own descendants, so the deepest element on one
                    // containment chain is kept.
                    if (best[0] == null || isParentChild(best[0], element)) {
                        best[0] = element;
                    }
                    return ASTVisitor.State.CONTINUE;
                }
            });
            return best[0];
        }
        return null;
    }

    /*
     * This method gets the element from the QML tree in-order to complete the
     * proposal if no elements are found will return null
     */
    public static ASTElement getElementAtIndex(ASTElement element, final int index) {
        if (element != null && index >= 0) {
            final ASTElement[] best = new ASTElement[1];
            element.accept(new ASTVisitor.Adapter() {
                @Override
                public ASTVisitor.State visit(ASTElement element) {
                    int startCharIndex = element.getStartCharIndex();
                    int stopCharIndex = element.getStopCharIndex();
                    if (stopCharIndex < index) {
                        return ASTVisitor.State.SKIP;
                    }
                    if (startCharIndex > index) {
                        return ASTVisitor.State.ABORT;
                    }
                    // Unlike getElementBeforeIndex, this requires index < stop. For example, an
                    // element spanning 5..10 is found for 9 but not for 10.
                    if (index + 1 <= stopCharIndex && (best[0] == null || isParentChild(best[0], element))) {
                        best[0] = element;
                    }
                    return ASTVisitor.State.CONTINUE;
                }
            });
            return best[0];
        }
        return null;
    }

    public static ASTElement getElementAtIndex2(ASTElement element, int index) {
        ASTElement curel = getElementAtIndex(element, index);
        // The root itself counts as no result and triggers the next fallback.
        if (curel == null || curel == element) {
            curel = getElementBeforeIndex(element, index);
            if (curel == null || curel == element) {
                curel = getElementBeforeIndexIgnoreSpace(element, index);
            }
        }
        return curel;
    }

    public static ASTElement getElementBeforeIndex2(ASTElement element, final int index) {
        if (element != null && index >= 0) {
            // This starts from the element itself, so the result is that element when nothing
            // deeper lies strictly around the index.
            final ASTElement[] best = new ASTElement[] { element };
            element.accept(new ASTVisitor.Adapter() {
                @Override
                public State visit(ASTElement element) {
                    int startCharIndex = element.getStartCharIndex();
                    int stopCharIndex = element.getStopCharIndex();
                    if (stopCharIndex <= index) {
                        return ASTVisitor.State.SKIP;
                    }
                    if (startCharIndex >= index) {
                        return ASTVisitor.State.ABORT;
                    }
                    if (isParentChild(best[0], element)) {
                        best[0] = element;
                    }
                    return ASTVisitor.State.CONTINUE;
                }
            });
            return best[0];
        }
        return null;
    }

    public static ASTElement getElementBeforeIndexIgnoreSpace(ASTElement element, final int index) {
        if (element != null && index >= 0) {
            // The scan starts one character before the index, capped at the element's end, and
            // steps back over whitespace. Index 0 leads to -1 and therefore null.
            int idx = Math.min(index - 1, element.stopIndex - 1);
            String txt = ASTElement.getText(element);
            while (idx > 0 && isWhitespace(txt.charAt(idx))) {
                idx--;
            }
            return getElementAtIndex(element, idx);
        }
        return null;
    }

    public static boolean containsInclusive(ASTElement element, int start, int end) {
        int startCharIndex = element.getStartCharIndex();
        int stopCharIndex = element.getStopCharIndex();
        // Both ends are inclusive, so a range that only touches the element counts. For example,
        // 10..12 against 5..10 is true.
        return end >= startCharIndex && start <= stopCharIndex;
    }

    public static List<Object> collectAllIdentities(ASTElement element) {
        final List<Object> identities = new ArrayList<Object>();
        if (element != null) {
            element.accept(new ASTVisitor.Adapter() {
                @Override
                public State visit(ASTElement element) {
                    Object uniqueID = element.getUniqueID();
                    // Null identities are left out, and the rest follow visit order.
                    if (uniqueID != null) {
                        identities.add(uniqueID);
                    }
                    return super.visit(element);
                }
            });
        }
        return identities;
    }

    public static List<ASTElement> toPackedList(ASTElement... elements) {
        List<ASTElement> packedList = new ArrayList<ASTElement>();
        for (ASTElement element : elements) {
            if (element != null) {
                packedList.add(element);
            }
        }
        return packedList;
    }

    public static String resolveSimpleIDFromNamedValueValue(final ASTQMLNamedValue astNamedValue) {
        final ASTExpression value = astNamedValue.getValue();
        if (value instanceof ASTSimpleName) {
            ASTSimpleName simple = (ASTSimpleName) value;
            return simple.getID();
        } else if (value instanceof ASTString) {
            ASTString astString = (ASTString) value;
            String string = astString.getValue();
            string = ASTString.decode(string);
            return string;
        }
        return null;
    }

    public static ASTQMLNamedValue isNamedValueMatchingName(final ASTQMLMember astMember, final String namedValueName) {
        if (astMember instanceof ASTQMLNamedValue) {
            ASTQMLNamedValue astNamedValue = (ASTQMLNamedValue) astMember;
            // Default named values never match; a null name matches only a null namedValueName.
            if (!astNamedValue.isDefault()) {
                ASTName name = astNamedValue.getName();
                String simpleID = name != null ? name.getID() : null;
                if (equals(namedValueName, simpleID)) {
                    return astNamedValue;
                }
            }
        }
        return null;
    }

    public static ASTQMLObject isASTQMLObjectValueInDefaultNamedValue(final ASTQMLMember astMember) {
        if (astMember instanceof ASTQMLNamedValue) {
            ASTQMLNamedValue astNamedValue = (ASTQMLNamedValue) astMember;
            if (astNamedValue.isDefault()) {
                ASTExpression astValue = astNamedValue.getValue();
                if (astValue instanceof ASTQMLObject) {
                    return (ASTQMLObject) astValue;
                }
            }
        }
        return null;
    }

    public static String getInstanceID(final ASTQMLMember astMember) {
        final ASTQMLNamedValue astNamedValue = isNamedValueMatchingName(astMember, PROPERTY_ID);
        return (astNamedValue != null) ? resolveSimpleIDFromNamedValueValue(astNamedValue) : null;
    }

    public static boolean isInElemRange(ASTElement el, int idx) {
        // Both bounds are exclusive.
        return el != null && idx > el.getStartCharIndex() && idx < el.getStopCharIndex();
    }

    public static boolean isElemIncluded(ASTElement parent, ASTElement child) {
        // Containment is strict at both ends, so equal boundaries do not count.
        return parent != null && child != null && child.getStartCharIndex() > parent.getStartCharIndex()
            && child.getStopCharIndex() < parent.getStopCharIndex();

    }

    /**
     * This will check whether the document text about to make changes to the edit generated from indent
     *
     * @param edit
     * the edit to check
     * @param text
     * the document text
     */
    public static boolean isEditChangeTxt(DocumentEdit edit, String text) {
        boolean isChange = true;
        int offset = edit.getOffset();
        int length = edit.getLength();
        int end = 0;
        String editString = edit.getText();
        end = offset + length;

        // An edit reaching past the end of the text counts as a change.
        if (end <= text.length()) {
            String offsetStringText = text.substring(offset, end);

            if (offsetStringText.equals(editString)) {
                isChange = false;
            }
        }
        return isChange;
    }

    public static String getResolvedBlockCommentForElement(ASTElement element) {
        ASTComment comment = findFirstCommentForElement(element, true);
        if (comment == null) {
            return "";
        }
        return resolveBlockComment(comment);
    }

    public static ASTComment findFurthestCommentForElement(ASTElement element) {
        ASTComment comment = findFirstCommentForElement(element, false);
        if (comment == null) {
            if (element instanceof ASTComment) {
                return (ASTComment) element;
            }
            return null;
        } else {
            // The search repeats from the found comment until no further comment is found. A
            // comment passed in directly is returned as is.
            return findFurthestCommentForElement(comment);
        }
    }

    public static ASTComment findFirstCommentForElement(ASTElement element, boolean blockCommentOnly) {
        if ((element instanceof ASTQMLNamedValue) || (element instanceof ASTQMLObject) || (element instanceof ASTQMLProperty)
            || (element instanceof ASTQMLFunction) || (element instanceof ASTQMLSignal)) {
            ASTElement targetElement = null;
            ASTElement parentObject = null;
            ASTList<ASTQMLMember> siblings = null;
            ReadIterable<ASTExtra> extras = null;
            if (ASTElement.isRootObject(element)) {
                parentObject = element.getQML();
                extras = parentObject.getExtras();
                if (extras != null && !extras.isEmpty()) {
                    ASTExtra extra = null;
                    // For the root object, the QML's extras are scanned from the end, so the last
                    // matching comment is returned.
                    for (int i = extras.size() - 1; i >= 0; i--) {
                        extra = extras.get(i);
                        if (extra instanceof ASTComment) {
                            ASTComment comment = (ASTComment) extra;
                            if (!blockCommentOnly || isBlockComment(comment)) {
                                return comment;
                            }
                        }
                    }
                }
            } else {
                targetElement = element;
                if (ASTElement.isQMLObject(element)) {
                    // For a nested object, the comment is looked up through the named value that
                    // holds it.
                    targetElement = ASTElement.getNamedValue(element);
                }
                parentObject = ASTElement.getParentQMLObject(element);
                siblings = ((ASTQMLObject) parentObject).getMembers();
                extras = siblings.getExtras();
                if (extras != null && !extras.isEmpty()) {
                    return findCommentForElement(targetElement, blockCommentOnly, ((ASTQMLObject) parentObject).getMembers(), extras);
                }
            }
        }
        return null;
    }

    private static ASTComment findCommentForElement(ASTElement element, boolean blockCommentOnly, ASTList<ASTQMLMember> siblings,
        ReadIterable<ASTExtra> extras) {
        for (ASTExtra extra : extras) {
            if (!(extra instanceof ASTComment)) {
                continue;
            }
            ASTComment comment = (ASTComment) extra;
            if (blockCommentOnly && !isBlockComment(comment)) {
                // Only block comments count
                continue;
            }
            // Find an element that is positionally after the comment - that is the
            // one to which this comment belongs
            ASTElement relatedElement = findRelatedElementForComment(comment, siblings);
            if (relatedElement != null && relatedElement.equals(element)) {
                return comment;
            }
        }
        return null;
    }

    private static ASTElement findRelatedElementForComment(ASTComment comment, ASTList<ASTQMLMember> siblings) {
        for (ASTQMLMember member : siblings) {
            // A comment belongs to the first sibling that starts after the comment's stop index.
            if (member.getStartCharIndex() > comment.stopIndex) {
                return member;
            }
        }
        return null;
    }

    private static boolean isBlockComment(ASTComment comment) {
        String commentString = comment.getComment();
        if (commentString.startsWith("/*")) {
            return true;
        }
        return false;
    }

    public static String resolveBlockComment(ASTComment comment) {
        StringReader sr = new StringReader(comment.getComment());
        BufferedReader br = new BufferedReader(sr);
        StringBuffer sb = new StringBuffer();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                Matcher m = Block_Comment_Head_Patternp.matcher(line);
                if (m.matches()) {
                    line = m.group(1).trim();
                }
                m = Block_Comment_End_Patternp.matcher(line);
                if (m.matches()) {
                    line = m.group(1).trim();
                }
                m = Block_Comment_Body_Patternp.matcher(line);
                if (m.matches()) {
                    line = m.group(1).trim();
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean onlyWhiteSpaces(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only spaces and tabs count, so an empty string gives true and null gives false.
            if (c != ' ' && c != '\t') {
                return false;
            }
        }
        return true;
    }

    /**
     * Its getText returns null, so format, getFormatEdits and indent return early for it. Access
     * checks do nothing and edits are discarded.
     */
    private static final class NullParserContext implements IQMLParserContext {

        private QMLParser parser;

        @Override
        public void reset() {
            return;
        }

        @Override
        public QMLParser getParser() {
            return parser;
        }

        @Override
        public void setParser(QMLParser parser) {
            this.parser = parser;
        }

        @Override
        public void assertReadAccess() {
            return;
        }

        @Override
        public void assertUpdateAccess() {
            return;
        }

        @Override
        public void assertWriteAccess() {
            return;
        }

        @Override
        public IIdentity createIdentity() {
            return null;
        }

        @Override
        public String getDefaultLineDelimiter() {
            return LF;
        }

        @Override
        public String getText() {
            return null;
        }

        @Override
        public void applyEdits(List<DocumentEdit> edits, List<Object> allOldElements, List<ASTElement> newRootElements) {
            return;
        }

        @Override
        public void validateTextInSyncWithAST() {
            return;
        }
    }
}
