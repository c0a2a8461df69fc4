package com.alrarix.tools.ide.SystemProfiler.ui.actions;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Item;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Copies the selected rows of the focused viewer (else of the first with a selection) to the
 * clipboard, one line per row with tabs between the columns.
 */
public class CopySelectionToClipboardAction extends Action {
	final StructuredViewer[] fViewers;
	final boolean fWithHeaders;

	/**
	 * @param withHeaders true to put the column titles first
	 */
	public CopySelectionToClipboardAction(StructuredViewer[] viewers, boolean withHeaders) {
		super("Copy");
		fViewers = viewers;
		fWithHeaders = withHeaders;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
	}

	public void run() {
		// With true, when no viewer has the focus this takes the first viewer that has a
		// selection.
		StructuredViewer viewer = SelectAllAction.pick(fViewers, true);
		if (viewer == null)
			return;
		// Only tables and trees have columns. Any other viewer gets no columns, and each row is
		// copied as its single label.
		Item[] columns = viewer instanceof TableViewer ? ((TableViewer) viewer).getTable().getColumns()
				: viewer instanceof TreeViewer ? ((TreeViewer) viewer).getTree().getColumns() : new Item[0];
		StringBuilder text = new StringBuilder();
		// A header line is written only when there are columns.
		if (fWithHeaders && columns.length > 0) {
			for (int c = 0; c < columns.length; c++)
				text.append(c > 0 ? "\t" : "").append(columns[c].getText());
			text.append(System.lineSeparator());
		}
		Object lp = viewer.getLabelProvider();
		for (Iterator it = ((IStructuredSelection) viewer.getSelection()).iterator(); it.hasNext();) {
			Object row = it.next();
			// A table label provider is asked once per column. A null cell becomes empty, so the
			// tabs keep the columns aligned.
			if (lp instanceof ITableLabelProvider && columns.length > 0) {
				for (int c = 0; c < columns.length; c++) {
					String cell = ((ITableLabelProvider) lp).getColumnText(row, c);
					text.append(c > 0 ? "\t" : "").append(cell == null ? "" : cell);
				}
			} else {
				text.append(lp instanceof ILabelProvider ? ((ILabelProvider) lp).getText(row) : String.valueOf(row));
			}
			text.append(System.lineSeparator());
		}
		// With nothing selected and no header line, the clipboard is left unchanged.
		if (text.length() == 0)
			return;
		// The clipboard holds a native resource, so it is disposed even when setting the contents
		// fails.
		Clipboard clipboard = new Clipboard(viewer.getControl().getDisplay());
		try {
			clipboard.setContents(new Object[] { text.toString() }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}
}
