package com.brarovia.tad.tools.qml.core.internal.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.text.undo.IDocumentUndoManager;

/**
 * Shares one {@link QMLDocumentUndoManager} per document between the QML editor's undo manager
 * and the model operations, so both record on the same undo history. Connections are counted: the
 * manager lives from the first connect to the last disconnect.
 */
public final class QMLDocumentUndoManagerRegistry {

	private static final class Record {
		final QMLDocumentUndoManager undoManager;
		int count;

		Record(IDocument document) {
			undoManager = new QMLDocumentUndoManager(document);
		}
	}

	/**
	 * Every method is synchronized on the class, which guards this map and the counts.
	 */
	private static final Map<IDocument, Record> RECORDS = new HashMap<IDocument, Record>();

	private QMLDocumentUndoManagerRegistry() {
	}

	public static synchronized void connect(IDocument document) {
		Record record = RECORDS.get(document);
		if (record == null) {
			record = new Record(document);
			RECORDS.put(document, record);
		}
		// For example, two connects and one disconnect leave the manager in place; the second
		// disconnect removes it.
		record.count++;
	}

	public static synchronized void disconnect(IDocument document) {
		Record record = RECORDS.get(document);
		// Disconnecting a document that is not connected does nothing. Each connect needs exactly
		// one disconnect, or the manager is never removed.
		if (record != null && --record.count == 0) {
			RECORDS.remove(document);
		}
	}

	/** @return the shared undo manager, or null when the document is not connected */
	public static synchronized IDocumentUndoManager getDocumentUndoManager(IDocument document) {
		Record record = RECORDS.get(document);
		return record != null ? record.undoManager : null;
	}
}
