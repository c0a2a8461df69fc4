package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.text.undo.DocumentUndoManager;

/**
 * Overrides standard DocumentUndoManager beginCompoundChange and
 * endCompoundChange method to make them empty.
 */

public class QMLDocumentUndoManager extends DocumentUndoManager {

	/**
	 * Plain begin/endCompoundChange calls are ignored. Edits are grouped into one undo step only
	 * through the *Real methods.
	 */
	public QMLDocumentUndoManager(IDocument document) {
		super(document);
	}

	@Override
	public void beginCompoundChange() {
		// Overridden to make empty
	}

	public void beginCompoundChangeReal() {
		super.beginCompoundChange();
	}

	@Override
	public void endCompoundChange() {
		// Overridden to make empty
	}

	public void endCompoundChangeReal() {
		super.endCompoundChange();
	}
}
