/*
 * The QML lexer: JavaScript tokens plus the QML keywords. Token types come from the vocabulary
 * QML.tokens, which fixes the numbers the AST classes use.
 */
lexer grammar QMLLexer;

options {
    tokenVocab = QML;
}

@header {
package com.brarovia.tad.tools.qml.parser.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
}

@members {
    /**
     * Thrown when a string literal runs to the end of the text. The lexer then limits string
     * literals to one line, so lexing again after reset() ends the open string at its line end.
     */
    public static class UnclosedStringException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public UnclosedStringException(int index) {
            super("Unclosed string literal at " + index);
        }
    }

    /** Problems the lexer recovers from by itself, such as a comment left open at the end. */
    public final List<RecognitionException> errors = new ArrayList<RecognitionException>();

    private static Map<String, Integer> keywords;

    private boolean singleLineStrings = false;

    private int lastType = -1;

    @Override
    public Token nextToken() {
        Token t = super.nextToken();
        if (t.getChannel() == Token.DEFAULT_CHANNEL) {
            lastType = t.getType();
        }
        return t;
    }

    @Override
    public void reset() {
        if (input instanceof ANTLRStringStream) {
            // seeking back alone keeps the line count of the last run
            ((ANTLRStringStream) input).reset();
        }
        super.reset();
        lastType = -1;
        errors.clear();
    }

    private static synchronized int keywordType(String text) {
        if (keywords == null) {
            final Map<String, Integer> map = new HashMap<String, Integer>();
            try {
                final String[] symbols = QMLParser.getSymbols();
                for (int i = 0; i < symbols.length; i++) {
                    if (symbols[i] != null && Character.isLetter(symbols[i].charAt(0))) {
                        map.put(symbols[i], i);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            keywords = map;
        }
        final Integer type = keywords.get(text);
        return type != null ? type : Identifier;
    }

    private static boolean isLineEnd(int c) {
        return c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029';
    }

    /** A '/' starts a regular expression unless the token before it ends an operand. */
    private boolean regexAllowed() {
        switch (lastType) {
        case Identifier: case NULL: case TRUE: case FALSE: case THIS: case StringLiteral:
        case DecimalLiteral: case HexIntegerLiteral: case OctalIntegerLiteral:
        case RBRACK: case RPAREN: case RegularExpressionLiteral:
            return false;
        }
        return !QMLParser.isIdentifierKeyword(lastType);
    }

    private void stringBody(int quote) {
        while (true) {
            final int c = input.LA(1);
            if (c == quote) {
                input.consume();
                return;
            }
            if (c == CharStream.EOF) {
                if (!singleLineStrings) {
                    singleLineStrings = true;
                    throw new UnclosedStringException(state.tokenStartCharIndex);
                }
                return;
            }
            if (singleLineStrings && isLineEnd(c)) {
                return;
            }
            input.consume();
            if (c == '\\' && input.LA(1) != CharStream.EOF) {
                input.consume();
            }
        }
    }

    /** Reads what follows a '/', which is already consumed, and returns the token type. */
    private int slash() {
        final int c = input.LA(1);
        if (c == '*') {
            input.consume();
            while (!(input.LA(1) == '*' && input.LA(2) == '/')) {
                if (input.LA(1) == CharStream.EOF) {
                    final CommonToken open = new CommonToken(MultiLineComment, "/*");
                    open.setStartIndex(state.tokenStartCharIndex);
                    open.setStopIndex(state.tokenStartCharIndex + 1);
                    errors.add(new QMLParser.ErrorRecoveryException(null, "Syntax error, unclosed comment", open));
                    return MultiLineComment;
                }
                input.consume();
            }
            input.consume();
            input.consume();
            return MultiLineComment;
        }
        if (c == '/') {
            while (input.LA(1) != CharStream.EOF && !isLineEnd(input.LA(1))) {
                input.consume();
            }
            return SingleLineComment;
        }
        if (regexAllowed()) {
            final int mark = input.mark();
            if (regexBody()) {
                input.release(mark);
                return RegularExpressionLiteral;
            }
            input.rewind(mark);
        }
        if (c == '=') {
            input.consume();
            return DIVASS;
        }
        return DIV;
    }

    private boolean regexBody() {
        boolean inClass = false;
        while (true) {
            final int c = input.LA(1);
            if (c == CharStream.EOF || isLineEnd(c)) {
                return false;
            }
            input.consume();
            if (c == '\\') {
                if (input.LA(1) == CharStream.EOF || isLineEnd(input.LA(1))) {
                    return false;
                }
                input.consume();
            } else if (c == '[') {
                inClass = true;
            } else if (c == ']') {
                inClass = false;
            } else if (c == '/' && !inClass) {
                while (input.LA(1) != CharStream.EOF && Character.isJavaIdentifierPart(input.LA(1))) {
                    input.consume();
                }
                return true;
            }
        }
    }
}

WhiteSpace
    : ('\t' | '\u000B' | '\u000C' | ' ' | '\u00A0' | '\uFEFF' | '\u2000'..'\u200A' | '\u202F' | '\u205F' | '\u3000')+
      { $channel = HIDDEN; }
    ;

EOL
    : ('\r' '\n'? | '\n' | '\u2028' | '\u2029') { $channel = HIDDEN; }
    ;

Identifier
    : IdentifierStartASCII IdentifierPart* { $type = keywordType(getText()); }
    ;

/** A letter, '$' or '_' that may begin a name, including letters beyond ASCII. */
fragment IdentifierStartASCII
    : 'a'..'z' | 'A'..'Z' | '$' | '_'
    | '\u00C0'..'\u00D6' | '\u00D8'..'\u00F6' | '\u00F8'..'\u1FFF' | '\u3040'..'\uD7FF' | '\uF900'..'\uFDFF'
    ;

fragment IdentifierPart
    : IdentifierStartASCII | DecimalDigit
    ;

fragment DecimalDigit
    : '0'..'9'
    ;

fragment HexDigit
    : DecimalDigit | 'a'..'f' | 'A'..'F'
    ;

fragment OctalDigit
    : '0'..'7'
    ;

fragment ExponentPart
    : ('e' | 'E') ('+' | '-')? DecimalDigit+
    ;

fragment DecimalIntegerLiteral
    : '0'
    | '1'..'9' DecimalDigit*
    ;

DecimalLiteral
    : DecimalIntegerLiteral ('.' DecimalDigit*)? ExponentPart?
    | '.' DecimalDigit+ ExponentPart?
    ;

OctalIntegerLiteral
    : '0' OctalDigit+
    ;

HexIntegerLiteral
    : '0x' HexDigit+
    ;

StringLiteral
    : '"' { stringBody('"'); }
    | '\'' { stringBody('\''); }
    ;

DIV
    : '/' { $type = slash(); if ($type == MultiLineComment || $type == SingleLineComment) { $channel = HIDDEN; } }
    ;

LBRACE : '{' ;
RBRACE : '}' ;
LPAREN : '(' ;
RPAREN : ')' ;
LBRACK : '[' ;
RBRACK : ']' ;
DOT : '.' ;
SEMIC : ';' ;
COMMA : ',' ;
LT : '<' ;
GT : '>' ;
LTE : '<=' ;
GTE : '>=' ;
EQ : '==' ;
NEQ : '!=' ;
SAME : '===' ;
NSAME : '!==' ;
ADD : '+' ;
SUB : '-' ;
MUL : '*' ;
MOD : '%' ;
INC : '++' ;
DEC : '--' ;
SHL : '<<' ;
SHR : '>>' ;
SHU : '>>>' ;
AND : '&' ;
OR : '|' ;
XOR : '^' ;
NOT : '!' ;
INV : '~' ;
LAND : '&&' ;
LOR : '||' ;
QUE : '?' ;
COLON : ':' ;
ASSIGN : '=' ;
ADDASS : '+=' ;
SUBASS : '-=' ;
MULASS : '*=' ;
MODASS : '%=' ;
SHLASS : '<<=' ;
SHRASS : '>>=' ;
SHUASS : '>>>=' ;
ANDASS : '&=' ;
ORASS : '|=' ;
XORASS : '^=' ;
