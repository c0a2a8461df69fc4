package com.brarovia.tad.tools.qml.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTIf;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTNumber;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatementExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.codecomp.CodeCompletion;
import com.brarovia.tad.tools.qml.parser.codecomp.ICodeCompletionProposal;
import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class QMLParserTest {

    /**
     * Member order is relied on below: id, property, signal, then Container; the Button holds
     * text, then onClicked.
     */
    private static final String PAGE = "import bb.cascades 1.0\n\nPage {\n    id: page\n    property int count: 0\n"
            + "    signal done(string message)\n    Container {\n        Button {\n            text: \"Press\"\n"
            + "            onClicked: {\n                page.count = page.count + 1;\n"
            + "                if (page.count > 3) {\n                    done(\"many\")\n                }\n"
            + "            }\n        }\n    }\n}\n";

    /**
     * A new list per test instance; a test that parses twice clears it in between or checks both
     * parses together.
     */
    private final List<ASTParserError> errors = new ArrayList<ASTParserError>();

    /**
     * The text is a plain string, so edits to the tree have nowhere to go; editing tests parse a
     * StringBuilder.
     */
    private ASTQML parse(String text) {
        return QMLParserUtil.parse(errors, ASTUtils.createStringParserContext(text));
    }

    /**
     * Only for a named value that holds an object, such as "Container { }"; anything else fails
     * the casts.
     */
    private static ASTQMLObject object(ASTQMLMember member) {
        return (ASTQMLObject) ((ASTQMLNamedValue) member).getValue();
    }

    @Test
    void parsesImportsObjectsPropertiesSignalsAndHandlers() {
        ASTQML qml = parse(PAGE);
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals("bb.cascades", qml.getImports().get(0).getPathAsString());
        ASTQMLObject page = qml.getRootObject();
        assertEquals("Page", page.getObjectID().getID());
        ASTList<ASTQMLMember> members = page.getMembers();
        assertEquals("page", ASTUtils.getInstanceID(members.get(0)));
        assertEquals("int", ((ASTQMLProperty) members.get(1)).getPropertyType().getID());
        assertEquals("message", ((ASTQMLSignal) members.get(2)).getParameters().get(0).getParamName().getID());
        ASTQMLObject button = object(object(members.get(3)).getMembers().get(0));
        ASTQMLNamedValue handler = (ASTQMLNamedValue) button.getMembers().get(1);
        assertEquals("onClicked", handler.getName().getID());
        ASTBlock body = (ASTBlock) ((ASTStatementExpression) handler.getValue()).getStatement();
        // The assignment and the if.
        assertEquals(2, body.getStatements().size());
        assertInstanceOf(ASTIf.class, body.getStatements().get(1));
        // One past Page's closing brace.
        assertEquals(PAGE.lastIndexOf('}') + 1, page.getStopCharIndex());
    }

    @Test
    void tokenizesTheWholeTextIntoColouringCategories() {
        String text = "import X 1.0 // c\nItem { id: \"s\" }";
        QMLLexerIterator it = new QMLLexerIterator(text);
        StringBuilder kinds = new StringBuilder();
        int end = 0;
        while (it.hasNext()) {
            QMLToken t = it.next();
            // Tokens tile the text: each starts where the last ended, and together they reach its
            // length.
            assertEquals(end, t.getOffset());
            end = t.getOffset() + t.getLength();
            // Zero-length tokens can occur and are left out along with whitespace.
            if (t.getType() != QMLTokenType.WHITESPACE && t.getLength() > 0) {
                kinds.append(t.getType()).append(' ');
            }
        }
        assertEquals(text.length(), end);
        // import, X, 1.0, "// c", Item, "{", id, ":", "\"s\"" and "}" in turn.
        assertEquals("KEYWORD OTHERS NUMBER COMMENT OTHERS BRACE OTHERS OPERATOR STRING BRACE ", kinds.toString());
    }

    @Test
    void completesNamesAtAPropertyPosition() {
        String text = "Page {\n    Button {\n        te\n    }\n}\n";
        ASTQML qml = parse(text);
        List<ICodeCompletionProposal> proposals = new ArrayList<ICodeCompletionProposal>();
        // The offset just after "te", so the partial name is completed.
        CodeCompletion.resolveCodeCompletion(proposals, qml, text.indexOf("te") + 2, CodeCompletion.CompletionClue.NO_CLUE);
        assertEquals(ICodeCompletionProposal.Kind.QML_NAMED_VALUE_NAME, proposals.get(0).getKind());
        assertEquals("Button", proposals.get(0).getObjectName());
        assertTrue(proposals.stream().anyMatch(p -> "property".equals(p.getKeyword())));
    }

    @Test
    void formatsAndIndents() {
        // Formatting rewrites the builder through the context: four spaces per level, one space
        // after the colon and around "+", and the nested Label spread over lines.
        StringBuilder sb = new StringBuilder("Page {\nid: p\n  Label { text:    \"a\"+1 }\n}\n");
        ASTQML qml = QMLParserUtil.parse(errors, ASTUtils.createStringBuilderParserContext(sb));
        ASTUtils.format(qml, null);
        assertEquals("Page {\n    id: p\n    Label {\n        text: \"a\" + 1\n    }\n}\n", sb.toString());

        // Final so the callback can read it.
        final StringBuilder doc = new StringBuilder("Page {\nContainer {\nLabel { }\n}\n}\n");
        qml = QMLParserUtil.parse(errors, ASTUtils.createStringBuilderParserContext(doc));
        ASTUtils.indent(qml, new IIndentCallBack() {
            public boolean isDocumentExists() { return true; }
            public String getDocumentText() { return doc.toString(); }
            public int[] getCurrentDelimiterIndex(String text, int offset) {
                return ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, text, offset);
            }
            public int getCurrentCursorPos() { return 0; }
            // Offset 7 in "Page {\n..." searches back from 6, finds "\n" there and gives 7; offset
            // 0 searches from 0 instead of -1 and gives 0.
            public int findLineStartOffset(int offset) { return doc.lastIndexOf("\n", Math.max(0, offset - 1)) + 1; }
            // Counts spaces only; with countTabsInDocument at 0 the document is taken to hold no
            // tabs.
            public int findWhiteSpaceLength(int offset, int end) {
                int i = offset;
                while (i < end && doc.charAt(i) == ' ') { i++; }
                return i - offset;
            }
            public int countTabsInDocument(int offset, int end) { return 0; }
        }, TextRange.forOffsetLength(0, doc.length()));
        // Indenting changes leading whitespace only: "Label { }" stays on one line, unlike with
        // format.
        assertEquals("Page {\n    Container {\n        Label { }\n    }\n}\n", doc.toString());
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void formattingTakesTheSpacesOutOfParentheses() {
        StringBuilder sb = new StringBuilder("Page {\n    x: ( a+1 ) * 2\n}\n");
        ASTUtils.format(QMLParserUtil.parse(errors, ASTUtils.createStringBuilderParserContext(sb)), null);
        // Spaces inside the parentheses go, and "+" gets one on each side.
        assertEquals("Page {\n    x: (a + 1) * 2\n}\n", sb.toString());
    }

    @Test
    void editsRegenerateSourceAndStayInSync() {
        StringBuilder sb = new StringBuilder("Page {\n    id: page\n}\n");
        ASTQML qml = QMLParserUtil.parse(errors, ASTUtils.createStringBuilderParserContext(sb));
        ASTQMLObject label = new ASTQMLObject("Label");
        label.getMembers().add(new ASTQMLNamedValue("text", new ASTString("hi")));
        // Adding to the tree writes regenerated text into the builder at the member indent, with
        // the string quoted.
        qml.getRootObject().getMembers().add(new ASTQMLNamedValue(label));
        ((ASTQMLNamedValue) qml.getRootObject().getMembers().get(0)).setValue(new ASTQualifiedName("main", "page"));
        assertEquals("Page {\n    id: main.page\n    Label {\n        text: \"hi\"\n    }\n}\n", sb.toString());
        // Checks that the tree's offsets still match the edited text.
        ASTUtils.validateTextInSyncWithAST(sb.toString(), qml);
    }

    @Test
    void removingAMemberReformatsNoTextAfterItsList() {
        StringBuilder sb = new StringBuilder("Page {\n    Container {\n        Label { }\n        Button { }\n    }\n"
                + "    Label { text:    \"x\" }\n}\n");
        ASTQML qml = QMLParserUtil.parse(errors, ASTUtils.createStringBuilderParserContext(sb));
        // Removes the Button; the Label after the Container keeps its unformatted "text:    "
        // spacing.
        object(qml.getRootObject().getMembers().get(0)).getMembers().remove(1);
        assertTrue(sb.toString().endsWith("    }\n    Label { text:    \"x\" }\n}\n"), sb.toString());
    }

    @Test
    void removingAnArrayItemReformatsNoTextAfterTheArray() {
        StringBuilder sb = new StringBuilder("Page {\n    x: [1, 2, 3]\n    Label { text:    \"x\" }\n}\n");
        ASTQML qml = QMLParserUtil.parse(errors, ASTUtils.createStringBuilderParserContext(sb));
        ((ASTArray) qml.getRootObject().getNamedValue("x").getValue()).remove(1);
        // Removing the 2 leaves everything after the array as it was.
        assertTrue(sb.toString().endsWith("    Label { text:    \"x\" }\n}\n"), sb.toString());
    }

    @Test
    void aValueSetOnANameWithoutOneGoesAfterTheColon() {
        StringBuilder sb = new StringBuilder("Page {\n    width:\n}\n");
        // "width:" with no value still parses, and setting one puts " 5" after the colon.
        ASTQML qml = QMLParserUtil.parse(errors, ASTUtils.createStringBuilderParserContext(sb));
        ((ASTQMLNamedValue) qml.getRootObject().getMembers().get(0)).setValue(new ASTNumber(5));
        assertEquals("Page {\n    width: 5\n}\n", sb.toString());
    }

    @Test
    void missingBraceIsReportedAtTheEndAndKeepsTheTree() {
        String text = "Page {\n    Container {\n        Label { text: \"hi\" }\n}\n";
        ASTQML qml = parse(text);
        assertEquals(1, errors.size());
        assertEquals("Syntax error, missing '}' at end of input", errors.get(0).getMessage());
        // The last character, the final newline: the error sits at the end of input.
        assertEquals(text.length() - 1, errors.get(0).getStartOffset());
        assertEquals(4, qml.getCoordinates(errors.get(0).getStartOffset(), null)[0]);
        // The tree up to the error is kept, nested Label included.
        assertEquals("Label", object(object(qml.getRootObject().getMembers().get(0)).getMembers().get(0)).getObjectID().getID());
    }

    @Test
    void recoversFromJunkUnclosedStringsAndIncompleteNames() {
        ASTQML qml = parse("Page {\n    42 )\n    text: \"abc\n    width: 5\n}\n");
        // "42 )" starts at 11 and the range runs through its newline to 16; the unclosed string
        // runs from its quote at 26 through the newline to 31.
        assertEquals("[Syntax error, unexpected input [11,16], Syntax error, unclosed string literal [26,31]]", errors.toString());
        // Parsing goes on after both errors.
        assertNotNull(qml.getRootObject().getNamedValue("width"));

        errors.clear();
        qml = parse("Item {\n    width: parent.\n    Rectangle { }\n}\n");
        ASTList<ASTQMLMember> members = qml.getRootObject().getMembers();
        // Reads what toString shows inside its last parentheses; the incomplete name keeps
        // "parent".
        assertEquals("parent", ((ASTQMLNamedValue) members.get(0)).getValue().toString().replaceAll(".*\\((.*)\\)", "$1"));
        // The dangling dot does not swallow the next member.
        assertEquals("Rectangle", object(members.get(1)).getObjectID().getID());
        assertEquals("Syntax error, uncomplete qualified name", errors.get(0).getMessage());
    }

    @Test
    void keywordsHaveFixedTypesAndSoftOnesStayNames() throws Exception {
        // Token numbers are pinned here, so a change to any of them fails this test.
        assertEquals(78, QMLParser.IMPORT);
        assertEquals(211, QMLLexer.StringLiteral);
        assertEquals(51, QMLLexer.EOL);
        assertEquals("import", QMLParser.getSymbols()[78]);
        // "color" is a QML type, and "Item" is no keyword.
        assertTrue(QMLParser.isSymbol("color", new int[][] { QMLParser.QML_TYPES }));
        assertFalse(QMLParser.isSymbol("Item", new int[][] { QMLParser.QML_KEYWORDS, QMLParser.JS_KEYWORDS }));

        // A type name used as a property name, and division next to a regex literal.
        ASTQML qml = parse("Item {\n    property color color: \"red\"\n    x: a / b / c\n    y: /a+/.test(s)\n}\n");
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals("color", ((ASTQMLProperty) qml.getRootObject().getMembers().get(0)).getPropertyName().getID());
        // "a / b / c" parses as division, not as a regex literal.
        assertEquals("/", qml.getRootObject().getNamedValue("x").getValue().toString().replaceAll(".*\\((.*)\\)", "$1"));
        // "/a+/" is a regex literal, and calling test on it gives a method invocation.
        assertEquals("ASTMethodInvocation", qml.getRootObject().getNamedValue("y").getValue().getClass().getSimpleName());
    }
}
