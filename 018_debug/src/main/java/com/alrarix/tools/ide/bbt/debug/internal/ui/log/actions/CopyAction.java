package com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.LogEntryDragListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Copies the selected log entries to the clipboard as text.
 */
public class CopyAction extends Action {

	private final StructuredViewer viewer;

	public CopyAction(StructuredViewer viewer) {
		super("Copy"); //$NON-NLS-1$
		this.viewer = viewer;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
	}

	@Override
	public void run() {
		String text = LogEntryDragListener.toText((IStructuredSelection) viewer.getSelection());
		// Empty text means the selection held no log entries, and the clipboard is then left as it
		// was.
		if (!text.isEmpty()) {
			// A Clipboard holds a native resource. It is disposed in finally so that a failing
			// setContents does not leak it.
			Clipboard clipboard = new Clipboard(viewer.getControl().getDisplay());
			try {
				clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
			} finally {
				clipboard.dispose();
			}
		}
	}
}
