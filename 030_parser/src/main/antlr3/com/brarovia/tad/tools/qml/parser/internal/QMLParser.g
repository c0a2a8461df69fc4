/*
 * The QML parser: imports, objects, properties, signals, functions and bindings, with JavaScript
 * statements and expressions as binding values. It builds its tree through the tree adaptor of
 * the AST package (QMLTreeAdaptor), which turns the token types below into AST elements.
 */
parser grammar QMLParser;

options {
    tokenVocab = QML;
    output = AST;
}

@header {
package com.brarovia.tad.tools.qml.parser.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
}

@members {
    /** JavaScript keywords. */
    public static final int[] JS_KEYWORDS = { BREAK, CASE, CATCH, CONTINUE, DEFAULT, DELETE, DO, ELSE, FINALLY,
        FOR, FUNCTION, IF, IN, INSTANCEOF, NEW, RETURN, SWITCH, THIS, THROW, TRY, TYPEOF, VAR, VOID, WHILE, WITH };

    /** JavaScript keywords that begin a statement. */
    public static final int[] JS_START_KEYWORDS = { BREAK, CONTINUE, DO, FOR, FUNCTION, IF, RETURN, SWITCH,
        THROW, TRY, VAR, WHILE, WITH };

    /** QML keywords. */
    public static final int[] QML_KEYWORDS = { ALIAS, AS, IMPORT, ON, PROPERTY, SIGNAL };

    /** QML property types that are tokens. */
    public static final int[] QML_TYPES = { BOOL, COLOR, DATE, DOUBLE, ENUMERATION, INT, REAL, STRING, URL, VAR,
        VARIANT };

    /** QML property types that the lexer reads as identifiers. */
    public static final String[] ADDITIONAL_QML_TYPES = { "list", "point", "rect", "size", "time" };

    /** Literal words. */
    public static final int[] RESERVED_WORDS = { NULL, TRUE, FALSE };

    /** Words reserved by the language for later use. */
    public static final int[] FUTURE_RESERVED_WORDS = { ABSTRACT, BOOLEAN, BYTE, CHAR, CLASS, CONST, DEBUGGER,
        ENUM, EXPORT, EXTENDS, FINAL, FLOAT, GOTO, IMPLEMENTS, INTERFACE, LONG, NATIVE, PACKAGE, PRIVATE,
        PROTECTED, PUBLIC, SHORT, STATIC, SUPER, SYNCHRONIZED, THROWS, TRANSIENT, VOLATILE };

    /** Keywords that may also name things: QML words, type names and most reserved words. */
    private static final int[] IDENTIFIER_KEYWORDS = { ALIAS, AS, ON, PROPERTY, SIGNAL, BOOL, COLOR, DATE,
        DOUBLE, ENUMERATION, INT, REAL, STRING, URL, VARIANT, ABSTRACT, BOOLEAN, BYTE, CHAR, FINAL, FLOAT, GOTO,
        LONG, NATIVE, SHORT, SYNCHRONIZED, THROWS, TRANSIENT, VOLATILE, IMPLEMENTS, INTERFACE, PACKAGE, PRIVATE,
        PROTECTED, PUBLIC, STATIC };

    private static String[] symbols;

    /** What the tree adaptor offers beyond TreeAdaptor. */
    public interface ExtendedQMLAdaptor {
        /** Share of the element's text that is free of errors, 0 for anything but an element. */
        float getCoverage(Object tree);

        /** Forgets what the adaptor made for an earlier run of the parser. */
        void reset();
    }

    /** A token the parser made up in place of a missing one; its stop index is exclusive. */
    public static class RecoveryToken extends CommonToken {
        private static final long serialVersionUID = 1L;

        public RecoveryToken(int type, String text, int index) {
            super(type, text);
            setStartIndex(index);
            setStopIndex(index);
        }
    }

    /** A syntax error the parser or lexer describes with its own message. */
    public static class ErrorRecoveryException extends RecognitionException {
        private static final long serialVersionUID = 1L;

        public final String msg;

        /** The error moves to the parent element when the element ends where the error ends. */
        public boolean isBubbling = false;

        /** The error's text counts against the coverage of its element. */
        public boolean isErrorCoverage = true;

        public ErrorRecoveryException(IntStream input, String msg, CommonToken start) {
            this.input = input;
            this.msg = msg;
            this.token = start;
            if (start != null) {
                this.index = start.getTokenIndex();
                this.line = start.getLine();
                this.charPositionInLine = start.getCharPositionInLine();
            }
        }

        @Override
        public String getMessage() {
            return msg;
        }
    }

    /** The token stream of the parser; statement ends promote line breaks onto the parser's channel. */
    public static class ModifiableTokenStream extends CommonTokenStream {
        public ModifiableTokenStream(TokenSource source) {
            super(source);
        }

        /**
         * Puts the line break found among the hidden tokens before the token at index on the
         * parser's channel and moves to it; returns it, or null when there is none.
         */
        public Token promoteLineBreak(int index) {
            for (int i = index - 1; i >= 0; i--) {
                final Token t = get(i);
                if (t.getChannel() == Token.DEFAULT_CHANNEL) {
                    break;
                }
                if (t.getType() == EOL) {
                    t.setChannel(Token.DEFAULT_CHANNEL);
                    seek(i);
                    return t;
                }
            }
            return null;
        }
    }

    /** The parser's token stream, the one the tree adaptor and the AST read positions from. */
    public final TokenStream input = super.input;

    private final List<Object> lowerCaseObjectNames = new ArrayList<Object>();
    private final List<String> identifiers = new ArrayList<String>();
    private final List<RecognitionException> inlineErrors = new ArrayList<RecognitionException>();
    private final List<Object> errorNodes = new ArrayList<Object>();

    /**
     * Symbol text of each token type, from the vocabulary QML.tokens; null for the types that
     * have none.
     */
    public static synchronized String[] getSymbols() throws IOException {
        if (symbols == null) {
            final InputStream in = QMLParser.class.getResourceAsStream("QML.tokens");
            if (in == null) {
                throw new IOException("QML.tokens not found");
            }
            final List<String> lines = new ArrayList<String>();
            int max = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    final int eq = line.lastIndexOf('=');
                    if (line.startsWith("'") && eq > 1) {
                        lines.add(line);
                        max = Math.max(max, Integer.parseInt(line.substring(eq + 1).trim()));
                    }
                }
            }
            final String[] table = new String[max + 1];
            for (String line : lines) {
                final int eq = line.lastIndexOf('=');
                table[Integer.parseInt(line.substring(eq + 1).trim())] =
                    line.substring(1, eq - 1).replace("\\'", "'").replace("\\\\", "\\");
            }
            symbols = table;
        }
        return symbols;
    }

    /** Whether text is the symbol of a token type in one of the tables. */
    public static boolean isSymbol(String text, int[][] tables) throws IOException {
        final String[] table = getSymbols();
        for (int[] types : tables) {
            for (int type : types) {
                if (type < table.length && text.equals(table[type])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a keyword token may stand for a name. */
    public static boolean isIdentifierKeyword(int type) {
        for (int t : IDENTIFIER_KEYWORDS) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last token on the parser's channel at or before tokenIndex that is neither a line break
     * nor the end of input, or null.
     */
    public static CommonToken getLastDefaultToken(TokenStream input, int tokenIndex) {
        for (int i = Math.min(tokenIndex, input.size() - 1); i >= 0; i--) {
            final Token t = input.get(i);
            if (t.getChannel() == Token.DEFAULT_CHANNEL && t.getType() != Token.EOF && t.getType() != EOL) {
                return (CommonToken) t;
            }
        }
        return null;
    }

    /** QML objects with a dotted lower-case type name and dotted names without value, for the AST to mend. */
    public List<Object> getLowerCaseObjectNames() {
        return lowerCaseObjectNames;
    }

    /** The values of the id properties. */
    public List<String> getIdentifiers() {
        return identifiers;
    }

    @Override
    public void reset() {
        super.reset();
        lowerCaseObjectNames.clear();
        identifiers.clear();
        inlineErrors.clear();
        errorNodes.clear();
        if (adaptor instanceof ExtendedQMLAdaptor) {
            ((ExtendedQMLAdaptor) adaptor).reset();
        }
    }

    @Override
    public String getErrorMessage(RecognitionException e, String[] tokenNames) {
        if (e instanceof ErrorRecoveryException) {
            return ((ErrorRecoveryException) e).msg;
        }
        final boolean atEnd = e.token == null || e.token.getType() == Token.EOF;
        final String at = atEnd ? " at end of input" : " on token '" + e.token.getText() + "'";
        if (e instanceof MissingTokenException) {
            return "Syntax error, missing " + tokenDisplay(((MissingTokenException) e).expecting) + at;
        }
        if (e instanceof UnwantedTokenException) {
            return "Syntax error, unexpected token '" + ((UnwantedTokenException) e).getUnexpectedToken().getText() + "'";
        }
        if (e instanceof MismatchedTokenException) {
            return "Syntax error, " + tokenDisplay(((MismatchedTokenException) e).expecting) + " expected" + at;
        }
        return atEnd ? "Syntax error, unexpected end of input" : "Syntax error" + at;
    }

    private static String tokenDisplay(int type) {
        try {
            final String[] table = getSymbols();
            if (type >= 0 && type < table.length && table[type] != null) {
                return "'" + table[type] + "'";
            }
        } catch (IOException e) {
            // the name below is used
        }
        return type >= 0 && type < tokenNames.length ? tokenNames[type] : "token";
    }

    @Override
    public void reportError(RecognitionException e) {
        if (!state.errorRecovery) {
            inlineErrors.add(e);
        }
        state.errorRecovery = true;
        state.syntaxErrors++;
    }

    /** Only punctuation is made up for a missing token; anything else fails the rule. */
    @Override
    protected Object recoverFromMismatchedToken(IntStream in, int ttype, BitSet follow) throws RecognitionException {
        switch (ttype) {
        case RBRACE: case RPAREN: case RBRACK: case COLON: case SEMIC: case LPAREN:
            return super.recoverFromMismatchedToken(in, ttype, follow);
        }
        if (mismatchIsUnwantedToken(in, ttype)) {
            return super.recoverFromMismatchedToken(in, ttype, follow);
        }
        throw new MismatchedTokenException(ttype, in);
    }

    /** A token set is never made up; the rule fails instead. */
    @Override
    public Object recoverFromMismatchedSet(IntStream in, RecognitionException e, BitSet follow) throws RecognitionException {
        throw e;
    }

    @Override
    protected Object getMissingSymbol(IntStream in, RecognitionException e, int expectedTokenType, BitSet follow) {
        final CommonToken last = getLastDefaultToken(input, input.index() - 1);
        final RecoveryToken t = new RecoveryToken(expectedTokenType, "", last != null ? last.getStopIndex() + 1 : 0);
        t.setTokenIndex(last != null ? last.getTokenIndex() : 0);
        if (last != null) {
            t.setLine(last.getLine());
            t.setCharPositionInLine(last.getCharPositionInLine() + last.getText().length());
        }
        return t;
    }

    /** The error tree of a failed rule; it is kept so that it reaches the document even when dropped. */
    private Object errorTree(Token start, RecognitionException re) {
        inlineErrors.remove(re);
        final Object node = adaptor.errorNode(input, start, input.LT(-1), re);
        errorNodes.add(node);
        return node;
    }

    /** Adds to the document the errors that no element holds yet. */
    private void attachErrors(Object document) {
        for (RecognitionException e : inlineErrors) {
            final Token at = e instanceof MissingTokenException ? (Token) ((MissingTokenException) e).inserted : e.token;
            if (at != null) {
                errorNodes.add(adaptor.errorNode(input, at, at instanceof RecoveryToken ? null : at, e));
            }
        }
        inlineErrors.clear();
        for (Object node : errorNodes) {
            if (node instanceof ASTElement && ((ASTElement) node).getParent() == null && !isWithinOther((ASTElement) node)) {
                adaptor.addChild(document, node);
            }
        }
        errorNodes.clear();
    }

    private boolean isWithinOther(ASTElement error) {
        for (Object node : errorNodes) {
            if (node != error && node instanceof ASTElement) {
                final ASTElement other = (ASTElement) node;
                if (other.getStartCharIndex() <= error.getStartCharIndex() && error.getStopCharIndex() <= other.getStopCharIndex()
                    && (other.getParent() != null || other.getStopCharIndex() - other.getStartCharIndex() > error.getStopCharIndex() - error.getStartCharIndex())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a rule gave an error instead of an element, so that no node may be built on it. */
    private static boolean isError(Object tree) {
        return tree instanceof ASTError;
    }

    /** Reports a token missing before the next one, as if it had been made up there. */
    private void missing(int type) {
        inlineErrors.add(new MissingTokenException(type, input, getMissingSymbol(input, null, type, null)));
    }

    /** An error that covers the tokens from start to the last one read. */
    private Object errorRange(Token start, String msg) {
        return adaptor.errorNode(input, start, input.LT(-1), new ErrorRecoveryException(input, msg, (CommonToken) start));
    }

    /** Promotes a line break before the next token to a statement end, the way a ';' would end it. */
    private void promoteEOL(ParserRuleReturnScope rule) {
        final Token lt = input.LT(1);
        final int la = lt.getType();
        if (la != SEMIC && la != Token.EOF && la != RBRACE && la != EOL) {
            final Token eol = ((ModifiableTokenStream) input).promoteLineBreak(lt.getTokenIndex());
            if (eol != null && rule != null) {
                rule.start = eol;
            }
        }
    }

    /** Whether a line break stands between the last token read and the next one. */
    private boolean lineBreakAhead() {
        final int next = input.LT(1).getTokenIndex();
        for (int i = next - 1; i >= 0; i--) {
            final Token t = input.get(i);
            if (t.getType() == EOL) {
                return true;
            }
            if (t.getChannel() == Token.DEFAULT_CHANNEL) {
                break;
            }
        }
        return false;
    }

    /** Records the id values and the names the AST mends after parsing. */
    private void noteMember(Object tree) {
        if (tree instanceof ASTQMLNamedValue) {
            final ASTQMLNamedValue nv = (ASTQMLNamedValue) tree;
            final ASTName name = nv.getName();
            if (name instanceof ASTSimpleName && "id".equals(name.getID()) && nv.getValue() instanceof ASTSimpleName) {
                identifiers.add(((ASTSimpleName) nv.getValue()).getID());
            } else if (name instanceof ASTQualifiedName && nv.getValue() == null) {
                lowerCaseObjectNames.add(nv);
            }
        }
    }

    private void noteObject(Object tree) {
        if (tree instanceof ASTQMLObject) {
            final ASTName name = ((ASTQMLObject) tree).getObjectID();
            if (name instanceof ASTQualifiedName && name.getID() != null && name.getID().length() > 0
                && Character.isLowerCase(name.getID().charAt(0)) && dotsFollowParts(ASTElement.getText(name))) {
                lowerCaseObjectNames.add(tree);
            }
        }
    }

    /** Whether every dot of a name's text directly follows a part, as the split at a line end expects. */
    private static boolean dotsFollowParts(String text) {
        for (int i = text != null ? text.indexOf('.') : -1; i >= 0; i = text.indexOf('.', i + 1)) {
            if (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1))) {
                return false;
            }
        }
        return text != null;
    }
}

@rulecatch {
catch (RecognitionException re) {
    reportError(re);
    recover(input, re);
    retval.tree = errorTree(retval.start, re);
}
}

// ---------------------------------------------------------------------------------------------
// QML

/**
 * The document: imports and the root object. With requireRoot a document without a root object
 * gets an error.
 */
qmlUnit[boolean requireRoot]
@after {
    attachErrors(retval.tree);
}
    : importList ((qualifiedName LBRACE)=> r=objectDefinition)? trailing EOF
      { if (requireRoot && r == null) { errorNodes.add(errorRange(input.LT(1), "Syntax error, the root object is missing")); } }
        -> ^(QML_DOCUMENT importList $r? trailing)
    ;

/** Whatever follows the root object is one error. */
trailing
@init {
    boolean any = false;
}
    : { while (input.LA(1) != Token.EOF) { input.consume(); any = true; } }
        -> { any ? errorRange($start, "Syntax error, unexpected input") : adaptor.nil() }
    ;

importList
    : importStatement* -> ^(QML_IMPORTS importStatement*)
    ;

importStatement
    : IMPORT p=importPath v=version? (a=AS n=importAlias)? SEMIC?
        -> ^(QML_IMPORT $p $v? $a? $n?)
    | IMPORT bad=(DecimalLiteral | HexIntegerLiteral | OctalIntegerLiteral) SEMIC?
        -> QML_IMPORT_ERROR[$bad]
    ;

importAlias
    : identifier -> ^(QML_ID identifier)
    ;

importPath
    : qualifiedName
    | StringLiteral
    ;

version
    : DecimalLiteral -> ^(QML_VERSION DecimalLiteral)
    ;
    catch [RecognitionException re] {
        reportError(re);
        recover(input, re);
        retval.tree = errorTree(retval.start, re);
    }
    catch [NumberFormatException e] {
        retval.tree = errorRange(retval.start, e.getMessage());
    }

qualifiedName
    : identifier (options { greedy = true; } : DOT identifier)* -> ^(QML_QUALIFIED_NAME identifier+)
    ;

objectDefinition
@after {
    noteObject(retval.tree);
}
    : qualifiedName objectInitializer -> ^(QML_OBJECT qualifiedName objectInitializer)
    ;

objectInitializer
@after {
    if (r == null && state.backtracking == 0) { missing(RBRACE); }
}
    : LBRACE (options { greedy = true; } : member | SEMIC | unexpectedMember)* (options { greedy = true; } : r=RBRACE)?
        -> ^(QML_MEMBERS member* unexpectedMember*)
    ;
    catch [RecognitionException re] {
        reportError(re);
        recover(input, re);
        retval.tree = adaptor.create(QML_MEMBERS, "QML_MEMBERS");
        adaptor.addChild(retval.tree, errorTree(retval.start, re));
        adaptor.setTokenBoundaries(retval.tree, retval.start, input.LT(-1));
    }

/** Tokens that cannot begin a member are one error. */
unexpectedMember
@after {
    if (state.backtracking == 0) { retval.tree = errorRange(retval.start, "Syntax error, unexpected input"); }
}
    : (options { greedy = true; } : ~(RBRACE | SEMIC | DEFAULT | FUNCTION | Identifier | ALIAS | AS | ON | PROPERTY | SIGNAL | BOOL | COLOR | DATE
        | DOUBLE | ENUMERATION | INT | REAL | STRING | URL | VARIANT | ABSTRACT | BOOLEAN | BYTE | CHAR | FINAL | FLOAT
        | GOTO | LONG | NATIVE | SHORT | SYNCHRONIZED | THROWS | TRANSIENT | VOLATILE | IMPLEMENTS | INTERFACE
        | PACKAGE | PRIVATE | PROTECTED | PUBLIC | STATIC)!)+
    ;

member
    : (DEFAULT? PROPERTY anyName identifier)=> propertyDeclaration
    | (SIGNAL identifier)=> signalDeclaration
    | functionDeclaration
    | (identifier ON identifier LBRACE)=> onDefinition
    | (qualifiedName LBRACE)=> objectDefinition -> ^(QML_DEFAULT_VALUE objectDefinition)
    | binding
    ;

propertyDeclaration
    : d=DEFAULT p=PROPERTY t=anyName n=identifier (options { greedy = true; } : c=COLON v=bindingValue)?
        -> ^(QML_DEFAULT_PROPERTY[$c] $p $t $n $v?)
    | p=PROPERTY t=anyName n=identifier (options { greedy = true; } : c=COLON v=bindingValue)?
        -> ^(QML_PROPERTY[$c] $p $t $n $v?)
    ;

signalDeclaration
    : SIGNAL identifier (options { greedy = true; } : signalParameters)? -> ^(QML_SIGNAL identifier signalParameters?)
    ;

signalParameters
    : LPAREN (signalParameter (COMMA signalParameter)*)? RPAREN -> ^(QML_PARAMETERS signalParameter*)
    ;

signalParameter
    : t=anyName n=identifier -> { isError($t.tree) }? $t -> { isError($n.tree) }? $n -> ^(QML_PARAMETER $t $n)
    ;

functionDeclaration
    : FUNCTION identifier formalParameters functionBody -> ^(QML_FUNCTION identifier formalParameters functionBody)
    ;

onDefinition
    : t=identifier o=ON p=identifier i=objectInitializer -> ^(QML_ON[$o] $t $p $i)
    ;

binding
@after {
    if (c == null && state.backtracking == 0) { missing(COLON); }
    noteMember(retval.tree);
}
    : n=qualifiedName
      ( (COLON)=> c=COLON v=bindingValue -> ^(QML_NAMED_VALUE[$c] $n $v)
      | -> ^(QML_NAMED_VALUE $n)
      )
    ;

bindingValue
    : (qualifiedName LBRACE)=> objectDefinition
    | (LBRACK qualifiedName LBRACE)=> objectArray
    | (LBRACE)=> block
    | ifStatement
    | expression semic!
    ;

objectArray
    : lb=LBRACK objectDefinition (COMMA objectDefinition)* RBRACK -> ^(JS_ARRAY[$lb] objectDefinition+)
    ;

// ---------------------------------------------------------------------------------------------
// Names

identifier
    : Identifier | ALIAS | AS | ON | PROPERTY | SIGNAL | BOOL | COLOR | DATE | DOUBLE | ENUMERATION | INT
    | REAL | STRING | URL | VARIANT | ABSTRACT | BOOLEAN | BYTE | CHAR | FINAL | FLOAT | GOTO | LONG | NATIVE
    | SHORT | SYNCHRONIZED | THROWS | TRANSIENT | VOLATILE | IMPLEMENTS | INTERFACE | PACKAGE | PRIVATE
    | PROTECTED | PUBLIC | STATIC
    ;

/** Any name, reserved words included, as after a dot or as a type. */
anyName
    : identifier | BREAK | CASE | CATCH | CLASS | CONST | CONTINUE | DEBUGGER | DEFAULT | DO | ELSE | ENUM
    | EXPORT | EXTENDS | FALSE | FINALLY | FOR | FUNCTION | IF | IMPORT | IN | NEW | RETURN | SUPER | SWITCH
    | THIS | THROW | TRUE | TRY | VAR | VOID | WHILE | WITH
    ;

// ---------------------------------------------------------------------------------------------
// Statements

statement
    : (LBRACE)=> block
    | variableStatement
    | SEMIC!
    | (identifier COLON)=> labelledStatement
    | ifStatement
    | doWhileStatement
    | whileStatement
    | forStatement
    | continueStatement
    | breakStatement
    | returnStatement
    | withStatement
    | switchStatement
    | throwStatement
    | tryStatement
    | (FUNCTION identifier)=> functionDeclarationStatement
    | expressionStatement
    ;

block
@after {
    if (r == null && state.backtracking == 0) { missing(RBRACE); }
}
    : LBRACE (options { greedy = true; } : statement | unexpectedStatement)* (options { greedy = true; } : r=RBRACE)?
        -> ^(BLOCK statement* unexpectedStatement*)
    ;

/** Tokens that cannot begin a statement are one error. */
unexpectedStatement
    : (options { greedy = true; } : RPAREN | RBRACK | COLON | COMMA | DOT | QUE | ASSIGN | MULASS | DIVASS | MODASS | ADDASS | SUBASS | SHLASS
        | SHRASS | SHUASS | ANDASS | XORASS | ORASS | MUL | DIV | MOD | LT | GT | LTE | GTE | EQ | NEQ | SAME | NSAME
        | SHL | SHR | SHU | AND | OR | XOR | LAND | LOR | ELSE | CASE | DEFAULT | CATCH | FINALLY | IN | INSTANCEOF
        | IMPORT | CLASS | CONST | DEBUGGER | ENUM | EXPORT | EXTENDS | SUPER)+
        -> { errorRange($start, "Syntax error, unexpected input") }
    ;

functionBody
    : block
    ;

semic
@init {
    int marker = input.mark();
    promoteEOL(retval);
}
    : SEMIC!
    | EOF!
    | RBRACE! { input.rewind(marker); }
    | EOL!
    ;

variableStatement
    : v=VAR variableDeclaration (COMMA variableDeclaration)* semic -> ^(JS_VAR[$v] variableDeclaration+)
    ;

variableDeclaration
    : identifier (a=ASSIGN assignmentExpression)? -> ^(JS_VARDECL[$a] identifier assignmentExpression?)
    ;

labelledStatement
    : identifier c=COLON statement -> ^(JS_LABELLED[$c] identifier statement)
    ;

ifStatement
    : IF lp=LPAREN expression rp=RPAREN t=statement (options { greedy = true; } : e=ELSE f=statement)?
        -> ^(JS_IF[$lp] expression $rp $t $e? $f?)
    ;

doWhileStatement
    : DO s=statement w=WHILE lp=LPAREN expression rp=RPAREN semic
        -> ^(JS_DOWHILE[$lp] $w expression $rp $s)
    ;

whileStatement
    : w=WHILE lp=LPAREN expression rp=RPAREN s=statement -> ^(JS_WHILE[$lp] $w expression $rp $s)
    ;

forStatement
    : FOR lp=LPAREN
      ( (forInInit IN)=> ii=forInInit i=IN e=expression rp=RPAREN s=statement
            -> ^(FORITER[$lp] $ii $i $e $rp $s)
      | si=forStepInit? s1=SEMIC c=expression? s2=SEMIC u=expression? rp2=RPAREN s3=statement
            -> ^(FORSTEP[$lp] $si? $s1 $c? $s2 $u? $rp2 $s3)
      )
    ;

forInInit
    : v=VAR identifier -> ^(JS_VAR[$v] ^(JS_VARDECL identifier))
    | leftHandSideExpression
    ;

forStepInit
    : v=VAR variableDeclaration (COMMA variableDeclaration)* -> ^(JS_VAR[$v] variableDeclaration+)
    | expression
    ;

continueStatement
    : CONTINUE ({!lineBreakAhead()}?=> identifier)? semic -> ^(JS_CONTINUE identifier?)
    ;

breakStatement
    : BREAK ({!lineBreakAhead()}?=> identifier)? semic -> ^(JS_BREAK identifier?)
    ;

returnStatement
    : RETURN ({!lineBreakAhead()}?=> expression)? semic -> ^(JS_RETURN expression?)
    ;

withStatement
    : WITH lp=LPAREN expression rp=RPAREN statement -> ^(JS_WITH[$lp] $rp expression statement)
    ;

switchStatement
    : SWITCH lp=LPAREN expression rp=RPAREN caseBlock -> ^(JS_SWITCH[$lp] $rp expression caseBlock)
    ;

caseBlock
    : LBRACE caseClause* RBRACE -> ^(JS_CASES caseClause*)
    ;

caseClause
    : CASE expression c=COLON statement* -> ^(JS_CASE[$c] expression statement*)
    | DEFAULT c=COLON statement* -> ^(JS_DEFAULT[$c] statement*)
    ;

throwStatement
    : THROW e=expression semic -> { isError($e.tree) }? $e -> ^(JS_THROW $e)
    ;

tryStatement
    : TRY b=block c=CATCH lp=LPAREN n=identifier rp=RPAREN cb=block (options { greedy = true; } : f=FINALLY fb=block)?
        -> { isError($b.tree) }? $b
        -> { isError($cb.tree) }? $cb
        -> ^(JS_TRY $b $c $lp $n $rp $cb $f? $fb?)
    ;

functionDeclarationStatement
    : FUNCTION identifier formalParameters functionBody -> ^(JS_FUNCTION identifier formalParameters functionBody)
    ;

expressionStatement
    : expression semic!
    ;

// ---------------------------------------------------------------------------------------------
// Expressions

expression
    : e+=assignmentExpression (COMMA e+=assignmentExpression)*
        -> {$e.size() > 1}? ^(JS_CEXPR $e+)
        -> $e+
    ;

assignmentExpression
    : (leftHandSideExpression assignmentOperator)=> leftHandSideExpression assignmentOperator^ assignmentExpression
    | conditionalExpression
    ;

/** The operator is a rule so that the assignment has its bounds before its operands join it. */

assignmentOperator
    : ASSIGN | MULASS | DIVASS | MODASS | ADDASS | SUBASS | SHLASS | SHRASS | SHUASS | ANDASS | XORASS | ORASS
    ;

conditionalExpression
    : logicalORExpression (QUE^ assignmentExpression COLON assignmentExpression)?
    ;

logicalORExpression
    : logicalANDExpression (LOR^ logicalANDExpression)*
    ;

logicalANDExpression
    : bitwiseORExpression (LAND^ bitwiseORExpression)*
    ;

bitwiseORExpression
    : bitwiseXORExpression (OR^ bitwiseXORExpression)*
    ;

bitwiseXORExpression
    : bitwiseANDExpression (XOR^ bitwiseANDExpression)*
    ;

bitwiseANDExpression
    : equalityExpression (AND^ equalityExpression)*
    ;

equalityExpression
    : relationalExpression ((EQ | NEQ | SAME | NSAME)^ relationalExpression)*
    ;

relationalExpression
    : (shiftExpression -> shiftExpression)
      ( op=(LT | GT | LTE | GTE | INSTANCEOF) r=shiftExpression -> ^($op $relationalExpression $r)
      | i=IN r2=shiftExpression -> ^(JS_IN[$i] $relationalExpression $r2)
      )*
    ;

shiftExpression
    : additiveExpression ((SHL | SHR | SHU)^ additiveExpression)*
    ;

additiveExpression
    : multiplicativeExpression ((ADD | SUB)^ multiplicativeExpression)*
    ;

multiplicativeExpression
    : unaryExpression ((MUL | DIV | MOD)^ unaryExpression)*
    ;

unaryExpression
    : postfixExpression
    | op=(DELETE | TYPEOF | INC | DEC | INV | NOT) unaryExpression -> ^($op unaryExpression)
    | s=SUB unaryExpression -> ^(NEG[$s] unaryExpression)
    | a=ADD unaryExpression -> ^(POS[$a] unaryExpression)
    | v=VOID unaryExpression -> ^(NEG[$v] unaryExpression)
    ;

postfixExpression
    : (l=leftHandSideExpression -> $l)
      ({!lineBreakAhead()}?=> op=(INC | DEC) -> { isError($l.tree) }? $l -> ^($op $l))?
    ;

leftHandSideExpression
    : (m=memberStart -> $m)
      ( a=arguments -> ^(CALL $leftHandSideExpression $a)
      | lb=LBRACK e=expression rb=RBRACK
            -> { isError($m.tree) }? $leftHandSideExpression
            -> ^(BYINDEX[$rb] $lb $leftHandSideExpression $e)
      | d=DOT n=anyName
            -> { isError($m.tree) }? $leftHandSideExpression
            -> ^(BYFIELD[$d] $leftHandSideExpression $n)
      )*
    ;

memberStart
    : primaryExpression
    | functionExpression
    | newExpression
    ;

newExpression
    : NEW m=newTarget ( (LPAREN)=> a=arguments -> ^(JS_NEW ^(CALL $m $a)) | -> ^(JS_NEW $m) )
    ;

newTarget
    : (m=newTargetStart -> $m)
      ( options { greedy = true; } : lb=LBRACK e=expression rb=RBRACK
            -> { isError($m.tree) }? $newTarget
            -> ^(BYINDEX[$rb] $lb $newTarget $e)
      | d=DOT n=anyName
            -> { isError($m.tree) }? $newTarget
            -> ^(BYFIELD[$d] $newTarget $n)
      )*
    ;

newTargetStart
    : primaryExpression
    | functionExpression
    | newExpression
    ;

arguments
    : LPAREN (assignmentExpression (COMMA assignmentExpression)*)? RPAREN -> ^(JS_ARGS assignmentExpression*)
    ;

functionExpression
    : FUNCTION identifier? formalParameters functionBody -> ^(JS_FUNCTION identifier? formalParameters functionBody)
    ;

formalParameters
    : LPAREN (identifier (COMMA identifier)*)? RPAREN -> ^(JS_ARGS identifier*)
    ;

primaryExpression
    : THIS -> ^(QML_ID THIS)
    | identifier -> ^(QML_ID identifier)
    | literal
    | arrayLiteral
    | objectLiteral
    | LPAREN expression RPAREN -> ^(PAREXPR expression)
    ;

literal
    : NULL
    | b=(TRUE | FALSE) -> ^(QML_BOOLEAN $b)
    | n=(DecimalLiteral | HexIntegerLiteral | OctalIntegerLiteral) -> ^(QML_NUMBER $n)
    | s=StringLiteral -> ^(QML_STRING $s)
    | RegularExpressionLiteral
    ;

arrayLiteral
    : lb=LBRACK (assignmentExpression (COMMA assignmentExpression)*)? RBRACK
        -> ^(JS_ARRAY[$lb] assignmentExpression*)
    ;

objectLiteral
    : LBRACE (propertyAssignment (COMMA propertyAssignment)*)? RBRACE -> ^(JS_OBJECT propertyAssignment*)
    ;

propertyAssignment
    : n=propertyName c=COLON v=assignmentExpression -> ^(JS_PROPERTY[$c] $n $v)
    ;

propertyName
    : anyName
    | StringLiteral
    | DecimalLiteral
    | HexIntegerLiteral
    | OctalIntegerLiteral
    ;
