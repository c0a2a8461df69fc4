package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.model.DefaultMasterModelController;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.ParserTextUtils;

import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Editor action that re-indents the selected lines, or the caret's line, after the QML structure.
 * The parser's indenter reads the document through this action's {@link IIndentCallBack}.
 */
public class IndentationAction extends TextEditorAction {

	protected IndentationAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
	}

	@Override
	public void run() {
		final ITextEditor editor = getTextEditor();
		// An editor that does not adapt to a model context gets no indentation at all.
		final IQMLModelContext context = (IQMLModelContext) editor.getAdapter(IQMLModelContext.class);
		if (context != null) {
			// The cast requires that every editor adapting to IQMLModelContext is also an
			// IQMLEditor.
			final DefaultMasterModelController.IQMLEditor qmlEditor = (DefaultMasterModelController.IQMLEditor) editor;
			// The indenter edits the text inside the model's write access, so nothing reads the
			// model halfway through the change.
			context.writeAccess("Indent", new Runnable() { //$NON-NLS-1$
				public void run() {
					context.indentTextRange(new DocumentIndentCallBack(qmlEditor.getTextViewer()),
							SWTUtil.getActualTextSelectionRange(qmlEditor));
				}
			});
		}
	}

	/**
	 * The editor's document and caret, as the indenter sees them.
	 */
	static final class DocumentIndentCallBack implements IIndentCallBack {

		private final ISourceViewer viewer;
		private final IDocument document;

		DocumentIndentCallBack(ISourceViewer viewer) {
			this.viewer = viewer;
			// With no viewer the document stays null; isDocumentExists reports that, and every
			// other method that reads the document needs one.
			this.document = viewer != null ? viewer.getDocument() : null;
		}

		public boolean isDocumentExists() {
			return document != null;
		}

		public String getDocumentText() {
			return document.get();
		}

		/** @return {offset of the next line delimiter from offset, index of that delimiter}, or {-1, -1} */
		public int[] getCurrentDelimiterIndex(String wholeLine, int offset) {
			return ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, wholeLine, offset);
		}

		public int getCurrentCursorPos() {
			// This is the start of the selection, which is the caret when nothing is selected.
			return viewer.getSelectedRange().x;
		}

		public int findLineStartOffset(int offset) {
			try {
				return document.getLineOffset(document.getLineOfOffset(offset));
			} catch (BadLocationException e) {
				// An offset outside the document maps to the document's start.
				return 0;
			}
		}

		/** @return the number of blanks and tabs from offset on, stopping at end */
		public int findWhiteSpaceLength(int offset, int end) {
			String text = document.get();
			int i = offset;
			// Stops at end, at the end of the text or at the first character that is neither blank
			// nor tab; for example "\t  x" from 0 with end 10 gives 3.
			while (i < end && i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
				i++;
			}
			return i - offset;
		}

		/** @return the number of tabs from offset up to end */
		public int countTabsInDocument(int offset, int end) {
			String text = document.get();
			int count = 0;
			// A negative offset counts from 0, and an end past the text stops at its length.
			for (int i = Math.max(offset, 0); i < end && i < text.length(); i++) {
				if (text.charAt(i) == '\t') {
					count++;
				}
			}
			return count;
		}
	}
}
