/*
 * Defines the calls a formatter makes while it rewrites the whitespace in QML text. It also
 * defines Space, which turns a chosen kind of spacing into the exact text for a gap. The formatter
 * tracks nesting with incrementIndent, decrementIndent and getIndent. It names each gap through
 * one of the resolve overloads, by offsets, a tab string or AST elements, and passes the Space
 * that should fill it.
 */
package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

public interface IFormatterContext {
    /**
     * Each constant carries two flags: whether its gap may be empty (true only for NONE and
     * KEEP_SEMIC_NONE), and whether a semicolon may count as part of the gap, which hasSpecialChar
     * and getSpecialChar expose.
     */
    public enum Space {
        NONE(true, false),
        KEEP_SEMIC_NONE(true, true),
        SINGLE_SPACE(false, false),
        SEMIC_SINGLE_SPACE(false, true),
        KEEP_SEMIC_SINGLE_SPACE(false, true),
        OPT_SEMIC_SINGLE_SPACE(false, true),
        KEEP_SEMIC_NEW_LINE(false, true),
        OPT_SEMIC_NEW_LINE(false, true),
        NEW_LINE(false, false),
        DOUBLE_NEW_LINE(false, false),
        AUTO_NEW_LINE(false, false);

        /**
         * One indent level is four spaces, repeated indentLevel times by
         * createNewLineIndentString.
         */
        public static final String INDENT = "    ";
        private final boolean empty;
        private final boolean semicAsWS;

        private Space(boolean empty, boolean semicAsWS) {
            this.empty = empty;
            this.semicAsWS = semicAsWS;
        }

        public boolean isEmpty() {
            return this.empty;
        }
        public boolean hasSpecialChar() {
            return this.semicAsWS;
        }
        public char getSpecialChar() {
            return ';';
        }
        /**
         * hasSemic says a semicolon is already present, oneNewLineConsumed says a line break was
         * already emitted, and needLineCount says how many delimiters to write; for example
         * NEW_LINE with needLineCount 2, delimiter "\n" and indentLevel 1 gives two line breaks
         * followed by four spaces.
         */
        public String createSpaceText(boolean hasSemic, boolean oneNewLineConsumed, int needLineCount, String lineDelimiter, int indentLevel) {
            switch(this) {
            case NONE:
                return createNewLineIndentString(false, needLineCount, lineDelimiter, 0);
            case KEEP_SEMIC_NONE:
                // An existing semicolon becomes the whole gap; otherwise only the line delimiters
                // are written, with the indent forced to zero.
                return hasSemic? ";" : createNewLineIndentString(false, needLineCount, lineDelimiter, 0);
            case SINGLE_SPACE:
                // When a break was already emitted, only the indent is returned, so the next token
                // lines up at indentLevel rather than after a space.
                if (oneNewLineConsumed) {
                    return createNewLineIndentString(false, 0, lineDelimiter, indentLevel);
                }
                return " ";
            case SEMIC_SINGLE_SPACE:
                // A semicolon is always written; it is followed by a single space only when no
                // lines are needed and none was consumed, so needLineCount 1 gives ";" plus a
                // delimiter plus the indent.
                if (needLineCount <= 0 && !oneNewLineConsumed) {
                    return "; ";
                } else {
                    return ";" + createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel);
                }
            case KEEP_SEMIC_SINGLE_SPACE:
                // Without a semicolon to keep, the result is a space followed by needLineCount
                // delimiters and no indentation.
                return hasSemic ? "; " : " " + createNewLineIndentString(false, needLineCount, lineDelimiter, 0);
            case OPT_SEMIC_SINGLE_SPACE:
                return " ";
            case KEEP_SEMIC_NEW_LINE:
                // Only this kind passes hasSemic through, which places the semicolon before the
                // line breaks and the indent.
                return createNewLineIndentString(hasSemic, needLineCount, lineDelimiter, indentLevel);
            case OPT_SEMIC_NEW_LINE:
                return createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel);
            case NEW_LINE:
                return createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel);
            case DOUBLE_NEW_LINE:
                return createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel);
            case AUTO_NEW_LINE:
                return createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel);
            }
            throw new IllegalStateException("Unknown space type: " + this);
        }
        private String createNewLineIndentString(boolean insertSemiColon, int newLineCount, String lineDelimiter, int indentLevel) {
            // The capacity equals the exact output length: one for the semicolon, then the
            // delimiters, then the indent, appended in that order.
            StringBuilder sb = new StringBuilder((insertSemiColon?1:0) + (newLineCount * lineDelimiter.length()) + (indentLevel * INDENT.length()));
            if (insertSemiColon) {
                sb.append(";");
            }
            for (int i=0; i < newLineCount; i++) {
                sb.append(lineDelimiter);
            }
            for (int i=0; i < indentLevel; i++) {
                sb.append(INDENT);
            }
            return sb.toString();
        }
    }

	String getText();

	void setPurpose(String purpose);

	int getIndent();

	void incrementIndent();

	void decrementIndent();

	void resolve(int leftDelta, int start, Space space);

	void resolve(int tabDelta, String tab, int rightIndex, Space space);

	void resolve(int tabDelta, String tab, ASTElement ast, Space space);

	void resolve(ASTElement rightAst, int rightOmniDelta, Space space);

	void resolve(ASTElement leftAst, ASTElement rightAst, Space space);

	void resolve(ASTElement ast);

}
