/*
 * Turns a QML string into colouring tokens. It pulls one ANTLR token at a time from a QMLLexer and
 * converts it into a QMLToken with an exclusive end offset. Characters the lexer skipped, and
 * lexer recognition errors, become an ERROR token that spans from the previous token's end to the
 * next token's start, so the emitted tokens cover the text without gaps. hasNext and next both
 * call buffer, which refills a two-slot array only after next has drained it. lastOffset carries
 * the previous token's end from one refill to the next.
 */
package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;

/**
 * A Java Iterator implementation for traversing through
 * a QML's elements using an instance of {@link QMLLexer QMLLexer}
 */
public final class QMLLexerIterator implements Iterator<QMLToken> {

	/**
	 * The subclass's displayRecognitionError only sets error[0], so lexing errors are recorded
	 * instead of reported.
	 */
	private final QMLLexer lexer;
	private boolean buffered = false;
	/**
	 * Element 0 is set by the lexer override and read and cleared by buffer.
	 */
	private final boolean[] error = new boolean[1];
	/**
	 * Holds at most two tokens per refill, an optional ERROR token and then the lexed token;
	 * relTokenStart up to relTokenEnd marks the tokens not yet returned.
	 */
	private final QMLToken[] relTokens = new QMLToken[2];
	private int relTokenStart = 0;
	private int relTokenEnd = 0;
	/**
	 * Exclusive end of the last emitted token; a new token that starts anywhere else reveals a
	 * gap.
	 */
	private int lastOffset = 0;
	/**
	 * The four most recently returned tokens, oldest at index 0, kept by pushLastToken.
	 */
	private final QMLToken[] lastTokens = new QMLToken[4];
	
	/**
	 * Constructor
	 * 
	 * @param text source qml text to scan
	 */
	public QMLLexerIterator(String text) {
		lexer = new QMLLexer(new ANTLRStringStream(text)) {
			@Override
			public void displayRecognitionError(String tokenNames[], RecognitionException e) {
				error[0] = true;
			}			
		};			
	}
	
	/**
	 * Resets an iterator to its initial state (before
	 * receiving any tokens)
	 */
    public void reset() {
        // Rewinds the lexer and clears the buffer and offsets, so the next buffer call starts
        // lexing from the beginning.
        lexer.reset();
        error[0] = true;
        buffered = false;
        relTokens[0] = relTokens[1] = null;
        lastOffset = relTokenEnd = relTokenStart = 0;        
    }
	
    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
	@Override
	public boolean hasNext() {
	    buffer();
        // At EOF with no pending gap, the refill stores nothing, so relTokenEnd stays 0 and this
        // returns false; buffered stays true, so later calls do not lex again.
        if (relTokenStart < relTokenEnd && relTokens[relTokenStart] != null) {
            return true;
        } else {
            return false;
        }
	}

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public QMLToken next() {
    	buffer();
        if (relTokenStart < relTokenEnd) {
            QMLToken ret = relTokens[relTokenStart];
            // Clearing the slot keeps the null check in hasNext meaningful and drops the buffer's
            // reference to the returned token.
            relTokens[relTokenStart] = null;
            relTokenStart++;
            // Once every buffered token is taken, buffered becomes false, so the next hasNext or
            // next triggers a refill.
            buffered = relTokenStart < relTokenEnd;
            pushLastToken(ret);
            return ret;
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Not implemented!
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private void buffer() {
        if (!buffered) {
            buffered = true;
            // A refill starts from an empty buffer; slots past relTokenEnd are never read.
            relTokenStart = relTokenEnd = 0;
            CommonToken t = (CommonToken) lexer.nextToken();
            if (t == null) {
                // The cast to CommonToken is what provides the character start and stop indexes
                // used below.
                throw new IllegalStateException("Null token returned from QML lexer: Last offset: " + lastOffset);
            }
            int tLen = 0;
            int tStart = t.getStartIndex();
            int tEnd = t.getStopIndex();
            int tType = t.getType();

            /** if it's not EOF, make the stop index exclusive */
            boolean isValidToken = tType != QMLLexer.EOF;

            if(isValidToken) {
                // For example, a token covering characters 4 to 6 gets tEnd 7 and length 3.
                tEnd++;
            }
            
            // An ERROR token is emitted after a reported error or when the new token does not
            // start at lastOffset: lastOffset 10 and tStart 13 give ERROR at 10 with length 3,
            // while an error with no gap gives length 0.
            if (error[0] || lastOffset != tStart) {
                error[0] = false;
                int errOffset = lastOffset;
                int errLen = 0;
                
                errLen = tStart - lastOffset;
                // A negative length means the new token overlaps the previous one, which would
                // break the gapless coverage of the text.
                if (errLen < 0) {
                    throw new IllegalStateException("Invalid error-valid token length: End of last valid token: "
                            + lastOffset + ", New valid token start offset: " + tStart);
                }
                
                relTokens[relTokenEnd++] = new QMLToken(errOffset, errLen, QMLTokenType.ERROR);
                // Advancing here matters at EOF, where no valid token follows to move lastOffset.
                lastOffset = t.getStartIndex();
            }
            if (isValidToken) {
            	tLen = tEnd - tStart;
                relTokens[relTokenEnd++] = new QMLToken(tStart, tLen, convertType(tType, t.getText()));
                lastOffset = tEnd;
            }
        }
    }
    
    /**
     * Maps parser token types to colouring categories; any type not listed reaches the default
     * branch and becomes WHITESPACE.
     */
    private QMLTokenType convertType(int type, String txt) {    
        switch(type) {
        default:
            return QMLTokenType.WHITESPACE;

        case QMLParser.ABSTRACT:
        case QMLParser.ALIAS:
        case QMLParser.AS:
        case QMLParser.BOOL:
        case QMLParser.BOOLEAN:
        case QMLParser.BREAK:
        case QMLParser.BYTE:
        case QMLParser.CASE:
        case QMLParser.CATCH:
        case QMLParser.CHAR:
        case QMLParser.CLASS:
        case QMLParser.COLOR:
        case QMLParser.CONST:
        case QMLParser.CONTINUE:
        case QMLParser.DATE:
        case QMLParser.DEBUGGER:
        case QMLParser.DEFAULT:
        case QMLParser.DELETE:
        case QMLParser.DO:
        case QMLParser.DOUBLE:
        case QMLParser.ELSE:
        case QMLParser.ENUM:
        case QMLParser.ENUMERATION:
        case QMLParser.EXPORT:
        case QMLParser.EXTENDS:
        case QMLParser.FALSE:
        case QMLParser.FINAL:
        case QMLParser.FINALLY:
        case QMLParser.FLOAT:
        case QMLParser.FOR:
        case QMLParser.FUNCTION:
        case QMLParser.GOTO:
        case QMLParser.IF:
        case QMLParser.IMPLEMENTS:
        case QMLParser.IMPORT:
        case QMLParser.IN:
        case QMLParser.INSTANCEOF:
        case QMLParser.INT:
        case QMLParser.INTERFACE:
        case QMLParser.LONG:
        case QMLParser.NATIVE:
        case QMLParser.NEW:
        case QMLParser.NULL:
        case QMLParser.ON:
        case QMLParser.PACKAGE:
        case QMLParser.POINT:
        case QMLParser.PRIVATE:
        case QMLParser.PROPERTY:
        case QMLParser.PROTECTED:
        case QMLParser.PUBLIC:
        case QMLParser.REAL:
        case QMLParser.RETURN:
        case QMLParser.SHORT:
        case QMLParser.SIGNAL:
        case QMLParser.STATIC:
        case QMLParser.STRING:
        case QMLParser.SUPER:
        case QMLParser.SWITCH:
        case QMLParser.SYNCHRONIZED:
        case QMLParser.THIS:
        case QMLParser.THROW:
        case QMLParser.THROWS:
        case QMLParser.TRANSIENT:
        case QMLParser.TRUE:
        case QMLParser.TRY:
        case QMLParser.TYPEOF:
        case QMLParser.URL:
        case QMLParser.VAR:
        case QMLParser.VARIANT:
        case QMLParser.VOID:
        case QMLParser.VOLATILE:
        case QMLParser.WHILE:
        case QMLParser.WITH:
            // Reserved words and built-in type names are both reported as KEYWORD.
            return QMLTokenType.KEYWORD;
            
        case QMLParser.MultiLineComment:
        case QMLParser.SingleLineComment:
            return QMLTokenType.COMMENT;
            
        case QMLParser.StringLiteral:
            return QMLTokenType.STRING;
            
        case QMLParser.Identifier:
            // Identifiers get OTHERS; this mapping never produces OBJECT, PROPERTY or the other
            // name categories.
            return QMLTokenType.OTHERS;

        case QMLParser.LBRACE:
        case QMLParser.LBRACK:
        case QMLParser.LPAREN:
        case QMLParser.RBRACE:
        case QMLParser.RBRACK:
        case QMLParser.RPAREN:
            return QMLTokenType.BRACE;
            
        case QMLParser.ADD:
        case QMLParser.ADDASS:
        case QMLParser.AND:
        case QMLParser.ANDASS:
        case QMLParser.ASSIGN:
        case QMLParser.COLON:
        case QMLParser.COMMA:
        case QMLParser.DEC:
        case QMLParser.DIV:
        case QMLParser.DIVASS:
        case QMLParser.DOT:
        case QMLParser.EQ:
        case QMLParser.GT:
        case QMLParser.GTE:
        case QMLParser.INC:
        case QMLParser.INV:
        case QMLParser.LAND:
        case QMLParser.LOR:
        case QMLParser.LT:
        case QMLParser.LTE:
        case QMLParser.MOD:
        case QMLParser.MODASS:
        case QMLParser.MUL:
        case QMLParser.MULASS:
        case QMLParser.NEQ:
        case QMLParser.NOT:
        case QMLParser.NSAME:
        case QMLParser.OR:
        case QMLParser.ORASS:
        case QMLParser.QUE:
        case QMLParser.SAME:
        case QMLParser.SEMIC:
        case QMLParser.SHL:
        case QMLParser.SHLASS:
        case QMLParser.SHR:
        case QMLParser.SHRASS:
        case QMLParser.SHU:
        case QMLParser.SHUASS:
        case QMLParser.SUB:
        case QMLParser.SUBASS:
        case QMLParser.XOR:
        case QMLParser.XORASS:
            // SEMIC, COLON, COMMA and DOT also count as operators.
            return QMLTokenType.OPERATOR;
            
        case QMLParser.DecimalLiteral:
        case QMLParser.HexIntegerLiteral:
        case QMLParser.OctalIntegerLiteral:
            return QMLTokenType.NUMBER;
        }
    }
    

    /**
     * Shifts the window left by one, dropping index 0, and stores tok at index 3; after tokens A,
     * B, C, D and E the array holds B, C, D and E.
     */
    private void pushLastToken(QMLToken tok) {
        for (int i=0; i < 3; i++) {
            lastTokens[i] = lastTokens[i+1];
        }
        lastTokens[3] = tok;
    }
}
