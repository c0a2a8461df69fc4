/*
 * Base parser context whose read, write and update checks do nothing and which refuses every
 * document edit by throwing. It holds the parser instance and creates node identities from a
 * prefix plus a running counter; reset and setIdentityPrefix both restart that counter.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Base parser context without access checks that cannot be modified
 */
abstract class AbstractParserContext implements IQMLParserContext {
	
	private QMLParser parser;
	private String identityPrefix = null;
	/**
	 * Only ever incremented before use, so the first identity after a reset ends in 1.
	 */
	private int identityCounter = 0;
	
	@Override
	public void reset()
	{
		identityPrefix = null;
		identityCounter = 0;
	}
	
	@Override
	public QMLParser getParser() {
		return parser;
	}

	@Override
	public void setParser(QMLParser parser) {
		this.parser = parser;
	}

	/**
	 * Numbering restarts with the new prefix, so prefix "n" gives "n1", "n2" and so on.
	 */
	public void setIdentityPrefix(String identityPrefix) {
		this.identityPrefix = identityPrefix;
		this.identityCounter = 0;
	}

	@Override
	public void assertReadAccess() {
	}

	@Override
	public void assertWriteAccess() {
	}

	@Override
	public void assertUpdateAccess() {
	}

	@Override
	public IIdentity createIdentity() {
		// String concatenation turns an unset prefix into the text "null", so the first identity
		// is then "null1".
		String identity = identityPrefix + ++identityCounter;
		return new IIdentity() {
			@Override
			public String toString() {
				return identity;
			}
		};
	}

	@Override
	public String getDefaultLineDelimiter() {
		return "\n"; //$NON-NLS-1$
	}

	@Override
	public synchronized void applyEdits(List<DocumentEdit> docEdits,
			List<Object> olds, List<ASTElement> news) {
		// Every call throws, so this context cannot take part in edits.
		throw new IllegalAccessError("ParserContext cannot be modified"); //$NON-NLS-1$
	}

	@Override
	public void validateTextInSyncWithAST() {
	}


}
