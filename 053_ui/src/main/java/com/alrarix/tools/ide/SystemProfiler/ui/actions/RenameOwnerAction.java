package com.alrarix.tools.ide.SystemProfiler.ui.actions;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a new name for an event owner, e.g. a thread the trace left unnamed.
 */
public class RenameOwnerAction extends Action {
	final ITraceElement fElement;
	final Shell fShell;

	public RenameOwnerAction(ITraceElement element, Shell shell) {
		super("Rename...");
		fElement = element;
		fShell = shell;
	}

	public void run() {
		InputDialog dialog = new InputDialog(fShell, "Rename", "New name for " + fElement.getFullName() + ":",
				fElement.getName(), new IInputValidator() {
					public String isValid(String text) {
						// A name that is empty or only whitespace disables OK.
						return text.trim().isEmpty() ? "The name must not be empty" : null;
					}
				});
		if (dialog.open() != Window.OK)
			return;
		// The name is stored trimmed, the same form the validator checked.
		fElement.setName(dialog.getValue().trim());
		Point size = fShell.getSize();
		// The whole shell and its children repaint, so every view showing the old name is redrawn.
		fShell.redraw(0, 0, size.x, size.y, true);
	}
}
