/*
 * Parses a context's text and collects its errors as ASTParserError ranges in a list the caller
 * supplies. Lexer errors arrive through an overridden displayRecognitionError. Parser errors are
 * found afterwards by visiting the ASTError nodes of the finished tree. A RecognitionException
 * that escapes the parse becomes an "Unknown error" range. An integrity check then runs on any
 * tree produced. resolveIdentity hands the previous tree to the new tree's resolveIdentity.
 */
package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;

public class QMLParserUtil {
	/**
	 * Collects parser errors from the specified QML
	 * 
	 * @param qml
	 * @param errorList collects errors here
	 */
	public static void collectParsingErrors(ASTQML qml, final List<ASTParserError> errorList) {
		// The parser is fetched once, so every message uses that parser's token names.
		final QMLParser parser = qml.getContext().getParser();
		qml.accept(new ASTVisitor.Adapter(){
			@Override
			public ASTVisitor.State visit(ASTError node) {
				errorList.add(createParserError(node, parser));
				return ASTVisitor.State.CONTINUE;
			}});
	}
    /**
     * Parses the specified document and returns the root AST node for the document.
     * 
     * Errors found during the parsing are returned in the specified list
     * 
     * @param errorList
     */
    public static ASTQML parse(final List<ASTParserError> errorList, IQMLParserContext parserContext) {
    	parserContext.assertUpdateAccess();
    	String textToParse = parserContext.getText();
		// A null text means there is nothing to parse: null is returned and errorList is left
		// unchanged.
		if (textToParse == null)
			return null;
		final int textLen = textToParse.length();
        ANTLRStringStream is = new ANTLRStringStream(textToParse);                       
        ASTQML qml = null;
        QMLLexer lexer = new QMLLexer(is) {
            @Override
            public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
                String msg = getErrorMessage(e, tokenNames);
                int startIndex = getCharIndex();
				// A lexer error marks one character at the lexer's current position, clamped to
				// the text length, so at the end of a 20-character text it gives 20 to 20.
				int endIndex = Math.min(startIndex + 1, textLen);
                errorList.add(new ASTParserError(startIndex, endIndex, msg));
            }
        };
        
        try {
            qml = ASTQML.parse(lexer, parserContext);
            collectParsingErrors(qml, errorList);
        } catch (RecognitionException e) {
        	// Only CommonToken carries character offsets; its inclusive stop index gets +1 and is
        	// clamped to the text length, while any other token falls back to the range 0 to 1.
        	if (e.token instanceof CommonToken) {
        		CommonToken ct = (CommonToken) e.token;
        		int startIndex = ct.getStartIndex();
        		int endIndex = Math.min(ct.getStopIndex() + 1, textLen);
        		errorList.add(new ASTParserError(startIndex, endIndex, "Unknown error"));
        	} else {
        		errorList.add(new ASTParserError(0, 1, "Unknown error"));
        	}
        } catch (Exception e) {
            // Other exceptions are only printed; qml is still returned if ASTQML.parse finished
            // before the failure.
            e.printStackTrace();
        }
        // for debug, check any index error
        if (qml != null) {
        	ASTUtils.integrityCheck(qml, false);
        }
        return qml;
    }

	private static ASTParserError createParserError(ASTError node,
			QMLParser parser) {
		RecognitionException re = node.getError();
		String msg = parser.getErrorMessage(re, parser.getTokenNames());
		int startIndex = node.getStartCharIndex();
		/**why needs +1? because node.getStopCharIndex() return the last index of the error statement. rather than the end offset**/
		int endIndex = node.getStopCharIndex() + 1;
		ASTQML qml = node.getQML();
		// The range is clamped into the root's span, so an error at 95 to 105 in a tree spanning 0
		// to 100 becomes 95 to 100.
		startIndex = Math.max(startIndex, qml.getStartCharIndex());
		endIndex = Math.min(endIndex, qml.getStopCharIndex());
		return new ASTParserError(startIndex, endIndex, msg);
	}

	public static void resolveIdentity(ASTQML newUnit, ASTQML oldUnit) {
		if (newUnit != null) {
			newUnit.resolveIdentity(oldUnit);
		}
	}
    
}
