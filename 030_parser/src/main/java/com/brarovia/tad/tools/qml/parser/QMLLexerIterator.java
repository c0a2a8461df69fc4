package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;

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
	 * Iterator that yields at most two tokens per lexer token: an ERROR token for any skipped gap,
	 * then the token itself.
	 */
	private final QMLLexer lexer;
	private boolean buffered = false;
	/**
	 * One-element array so the anonymous lexer subclass can set the flag from inside
	 * displayRecognitionError.
	 */
	private final boolean[] error = new boolean[1];
	/**
	 * Holds at most one ERROR token and one real token between relTokenStart and relTokenEnd.
	 */
	private final QMLToken[] relTokens = new QMLToken[2];
	private int relTokenStart = 0;
	private int relTokenEnd = 0;
	private int lastOffset = 0;
	/**
	 * Sliding window of the last four tokens returned by next(), newest at index 3.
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
        lexer.reset();
        // Leaves the error flag set, so the first buffer() after a reset always emits an ERROR
        // token, of length zero when the text starts cleanly.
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
        // At EOF the buffer may hold only a zero-length-free ERROR token or nothing; an empty slot
        // means iteration has ended.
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
            relTokens[relTokenStart] = null;
            relTokenStart++;
            // The lexer is asked for the next token only once both buffered tokens are used up.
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
            relTokenStart = relTokenEnd = 0;
            // A CommonToken cast is needed because start and stop indexes are read from it.
            CommonToken t = (CommonToken) lexer.nextToken();
            if (t == null) {
                throw new IllegalStateException("Null token returned from QML lexer: Last offset: " + lastOffset);
            }
            int tLen = 0;
            int tStart = t.getStartIndex();
            int tEnd = t.getStopIndex();
            int tType = t.getType();

            /** if it's not EOF, make the stop index exclusive */
            boolean isValidToken = tType != QMLLexer.EOF;

            if(isValidToken) {
                // ANTLR stop indexes are inclusive; a token covering offsets 3 to 5 gives tEnd 6
                // and tLen 3.
                tEnd++;
            }
            
            // Any gap between the last token end and this start, or a reported lexer error,
            // becomes an ERROR token. Example: lastOffset 10, tStart 14 gives ERROR(10, 4).
            if (error[0] || lastOffset != tStart) {
                error[0] = false;
                int errOffset = lastOffset;
                int errLen = 0;
                
                errLen = tStart - lastOffset;
                // The lexer must never go back; a start before the previous end means the offsets
                // are inconsistent.
                if (errLen < 0) {
                    throw new IllegalStateException("Invalid error-valid token length: End of last valid token: "
                            + lastOffset + ", New valid token start offset: " + tStart);
                }
                
                relTokens[relTokenEnd++] = new QMLToken(errOffset, errLen, QMLTokenType.ERROR);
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
     * Maps lexer token type numbers to highlighting categories; any type not listed falls back to
     * WHITESPACE, and txt is not consulted.
     */
    private QMLTokenType convertType(int type, String txt) {    
        switch(type) {
        default:
            return QMLTokenType.WHITESPACE;

        case 4:
        case 7:
        case 10:
        case 14:
        case 15:
        case 16:
        case 20:
        case 23:
        case 24:
        case 25:
        case 26:
        case 28:
        case 30:
        case 31:
        case 34:
        case 35:
        case 37:
        case 38:
        case 41:
        case 43:
        case 48:
        case 49:
        case 50:
        case 55:
        case 57:
        case 60:
        case 62:
        case 63:
        case 64:
        case 65:
        case 68:
        case 70:
        case 76:
        case 77:
        case 78:
        case 79:
        case 81:
        case 82:
        case 83:
        case 119:
        case 132:
        case 136:
        case 139:
        case 141:
        case 147:
        case 151:
        case 153:
        case 154:
        case 155:
        case 157:
        case 183:
        case 184:
        case 193:
        case 198:
        case 202:
        case 203:
        case 206:
        case 207:
        case 208:
        case 213:
        case 214:
        case 215:
        case 216:
        case 217:
        case 218:
        case 219:
        case 221:
        case 224:
        case 225:
        case 226:
        case 227:
        case 229:
        case 230:
            return QMLTokenType.KEYWORD;
            
        case 131:
        case 209:
            return QMLTokenType.COMMENT;
            
        case 211:
            return QMLTokenType.STRING;
            
        case 86:
            return QMLTokenType.OTHERS;

        case 116:
        case 117:
        case 121:
        case 181:
        case 182:
        case 185:
            return QMLTokenType.BRACE;
            
        case 5:
        case 6:
        case 8:
        case 9:
        case 11:
        case 27:
        case 29:
        case 36:
        case 39:
        case 40:
        case 42:
        case 52:
        case 71:
        case 72:
        case 80:
        case 84:
        case 115:
        case 120:
        case 123:
        case 124:
        case 127:
        case 128:
        case 129:
        case 130:
        case 135:
        case 137:
        case 138:
        case 142:
        case 143:
        case 180:
        case 189:
        case 190:
        case 191:
        case 192:
        case 194:
        case 195:
        case 196:
        case 197:
        case 204:
        case 205:
        case 232:
        case 233:
            return QMLTokenType.OPERATOR;
            
        case 47:
        case 75:
        case 146:
            return QMLTokenType.NUMBER;
        }
    }
    

    private void pushLastToken(QMLToken tok) {
        for (int i=0; i < 3; i++) {
            lastTokens[i] = lastTokens[i+1];
        }
        lastTokens[3] = tok;
    }
}
