/*
 * Links a parse to the document that owns its text. QMLParserUtil.parse calls assertUpdateAccess,
 * then reads getText and returns null when that text is null. The context also holds the parser
 * used to phrase error messages, creates identity objects, and applies document edits together
 * with the removed identities and the new top-level elements.
 */
package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Internal QML parse Context.
 */
public interface IQMLParserContext {

	void reset();

	com.brarovia.tad.tools.qml.parser.internal.QMLParser getParser();

	void setParser(com.brarovia.tad.tools.qml.parser.internal.QMLParser parser);

	void assertReadAccess();

	void assertWriteAccess();

	void assertUpdateAccess();

	IIdentity createIdentity();

	String getDefaultLineDelimiter();

	String getText();

	void applyEdits(List<DocumentEdit> documentEditList, List<Object> allRemovedIdentityList, List<ASTElement> newTopLevelElementList);

	void validateTextInSyncWithAST();

	/**
	 * Every method here is a no-op and every getter returns null, so passing this adaptor to
	 * QMLParserUtil.parse yields null and adds no errors.
	 */
	public static class QMLParserContextAdaptor implements IQMLParserContext {

		@Override
		public void reset() {
		}

		@Override
		public QMLParser getParser() {
			return null;
		}

		@Override
		public void setParser(QMLParser parser) {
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
			return null;
		}

		@Override
		public String getDefaultLineDelimiter() {
			return null;
		}

		@Override
		public String getText() {
			return null;
		}

		@Override
		public void validateTextInSyncWithAST() {
		}

		@Override
		public void applyEdits(List<DocumentEdit> documentEditList,
				List<Object> allRemovedIdentityList,
				List<ASTElement> newTopLevelElementList) {
		}

	}
}
