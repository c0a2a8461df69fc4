package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import com.alrarix.tools.ide.bbt.target.core.internal.log.Slog2Entry;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

/**
 * Drags the selected log entries as text, one line an entry, its columns separated by tabs.
 */
public class LogEntryDragListener extends DragSourceAdapter {

	private final StructuredViewer viewer;

	public LogEntryDragListener(StructuredViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		// A drag is refused when nothing is selected, so dragSetData never builds text from an
		// empty selection.
		event.doit = !viewer.getSelection().isEmpty();
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
			// Only text is offered. For any other requested data type, event.data is left unset.
			event.data = toText((IStructuredSelection) viewer.getSelection());
		}
	}

	/** The entries of the selection as lines: timestamp, message, severity, buffer, buffer set, pid, user code. */
	public static String toText(IStructuredSelection selection) {
		StringBuilder text = new StringBuilder();
		for (Object next : selection.toList()) {
			// Elements that are not log entries are skipped. A selection without entries therefore
			// yields the empty string, which CopyAction checks before touching the clipboard.
			if (next instanceof Slog2Entry) {
				Slog2Entry e = (Slog2Entry) next;
				// A null field is written as the text null. Tabs or line breaks inside a message
				// are not escaped.
				text.append(e.getTimestamp()).append('\t').append(e.getMessage()).append('\t').append(e.getSeverity())
						.append('\t').append(e.getBufferName()).append('\t').append(e.getBufferSet()).append('\t')
						.append(e.getPid()).append('\t').append(e.getUserCode()).append(System.lineSeparator());
			}
		}
		return text.toString();
	}
}
