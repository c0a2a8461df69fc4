package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.IUndoManagerExtension;
import org.eclipse.text.undo.DocumentUndoEvent;
import org.eclipse.text.undo.IDocumentUndoListener;
import org.eclipse.text.undo.IDocumentUndoManager;

/**
 * The QML editor's undo manager: a viewer-side front of the document's shared
 * {@link QMLDocumentUndoManager} (see {@link QMLDocumentUndoManagerRegistry}), so edits made by
 * model operations and typing share one history. Undo and redo select the changed text.
 */
public class QMLEditorUndoManager implements IUndoManager, IUndoManagerExtension {

	/**
	 * This level is applied on every document connect; setMaximalUndoLevel changes only the
	 * manager currently connected.
	 */
	private final int undoLevel;
	private ITextViewer viewer;
	private IDocument document;
	private IDocumentUndoManager documentUndoManager;

	private final ITextInputListener inputListener = new ITextInputListener() {
		public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {
			// The old document is released before the viewer switches to the new one.
			disconnectDocument();
		}

		public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
			connectDocument(newInput);
		}
	};

	private final IDocumentUndoListener undoListener = new IDocumentUndoListener() {
		public void documentUndoNotification(DocumentUndoEvent event) {
			int type = event.getEventType();
			// Only undo and redo events are handled. They select and reveal the text they put
			// back; with no text, the caret is placed at the event's offset.
			if ((type & (DocumentUndoEvent.UNDONE | DocumentUndoEvent.REDONE)) != 0 && viewer != null
					&& viewer.getTextWidget() != null && !viewer.getTextWidget().isDisposed()) {
				String text = event.getText();
				int length = text == null ? 0 : text.length();
				viewer.setSelectedRange(event.getOffset(), length);
				viewer.revealRange(event.getOffset(), length);
			}
		}
	};

	public QMLEditorUndoManager(int undoLevel) {
		this.undoLevel = undoLevel;
	}

	public void connect(ITextViewer textViewer) {
		// A manager serves one viewer; a second connect while connected is ignored.
		if (viewer == null && textViewer != null) {
			viewer = textViewer;
			viewer.addTextInputListener(inputListener);
			connectDocument(viewer.getDocument());
		}
	}

	public void disconnect() {
		if (viewer != null) {
			viewer.removeTextInputListener(inputListener);
			disconnectDocument();
			viewer = null;
		}
	}

	private void connectDocument(IDocument newDocument) {
		// Skipping this while already connected keeps each registry connect matched by exactly one
		// disconnect.
		if (newDocument == null || documentUndoManager != null) {
			return;
		}
		document = newDocument;
		// The registry connect must come first, because getDocumentUndoManager returns null for a
		// document that is not connected.
		QMLDocumentUndoManagerRegistry.connect(document);
		documentUndoManager = QMLDocumentUndoManagerRegistry.getDocumentUndoManager(document);
		documentUndoManager.connect(this);
		// The level is set on the shared manager, so the viewer that connects last sets the level
		// for everyone sharing that document.
		documentUndoManager.setMaximalUndoLevel(undoLevel);
		documentUndoManager.addDocumentUndoListener(undoListener);
	}

	private void disconnectDocument() {
		if (documentUndoManager != null) {
			documentUndoManager.removeDocumentUndoListener(undoListener);
			documentUndoManager.disconnect(this);
			// This runs after this manager's own disconnect; the last registry disconnect drops
			// the shared manager.
			QMLDocumentUndoManagerRegistry.disconnect(document);
			documentUndoManager = null;
			document = null;
		}
	}

	public void beginCompoundChange() {
		if (documentUndoManager != null) {
			documentUndoManager.beginCompoundChange();
		}
	}

	public void endCompoundChange() {
		if (documentUndoManager != null) {
			documentUndoManager.endCompoundChange();
		}
	}

	public void reset() {
		if (documentUndoManager != null) {
			documentUndoManager.reset();
		}
	}

	public void setMaximalUndoLevel(int undoLevel) {
		if (documentUndoManager != null) {
			documentUndoManager.setMaximalUndoLevel(undoLevel);
		}
	}

	public boolean undoable() {
		return documentUndoManager != null && documentUndoManager.undoable();
	}

	public boolean redoable() {
		return documentUndoManager != null && documentUndoManager.redoable();
	}

	public void undo() {
		try {
			if (undoable()) {
				documentUndoManager.undo();
			}
		} catch (ExecutionException e) {
			// the history refused the undo: nothing changed
		}
	}

	public void redo() {
		try {
			if (redoable()) {
				documentUndoManager.redo();
			}
		} catch (ExecutionException e) {
			// the history refused the redo: nothing changed
		}
	}

	public IUndoContext getUndoContext() {
		return documentUndoManager != null ? documentUndoManager.getUndoContext() : null;
	}
}
