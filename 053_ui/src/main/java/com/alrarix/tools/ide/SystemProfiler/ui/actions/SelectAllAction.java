package com.alrarix.tools.ide.SystemProfiler.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Selects every row of the focused viewer, or of the first one.
 */
public class SelectAllAction extends Action {
	final StructuredViewer[] fViewers;

	public SelectAllAction(StructuredViewer[] viewers) {
		super("Select All");
		fViewers = viewers;
	}

	public void run() {
		// With false, when no viewer has the focus this takes the first viewer that is not
		// disposed, whether or not it has a selection.
		StructuredViewer viewer = pick(fViewers, false);
		// Only tables and trees can select all. Any other viewer, or null, leaves the selection
		// unchanged.
		if (viewer instanceof TableViewer)
			((TableViewer) viewer).getTable().selectAll();
		else if (viewer instanceof TreeViewer)
			((TreeViewer) viewer).getTree().selectAll();
		else
			return;
		// let the viewer and its listeners see the new selection
		viewer.getControl().notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * @param withSelection true to fall back on the first viewer that has a selection
	 * @return the viewer with the focus, else the first (with a selection), or null
	 */
	static StructuredViewer pick(StructuredViewer[] viewers, boolean withSelection) {
		// The focused viewer comes first. Disposed controls are skipped in both passes.
		for (int i = 0; i < viewers.length; i++) {
			Control c = viewers[i].getControl();
			if (!c.isDisposed() && c.isFocusControl())
				return viewers[i];
		}
		for (int i = 0; i < viewers.length; i++) {
			// Returns null when every control is disposed or, with withSelection, when no viewer
			// has a selection.
			if (!viewers[i].getControl().isDisposed() && (!withSelection || !viewers[i].getSelection().isEmpty()))
				return viewers[i];
		}
		return null;
	}
}
