package com.alrarix.tools.utils.ui.preferences;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

import com.alrarix.tools.utils.PathUtil;

/**
 * A folder field with a "File System..." browse button and, optionally, a "Workspace..." one that
 * enters the chosen folder as a <code>${workspace_loc:...}</code> expression.
 */
public class MultiBrowseFieldEditor extends StringFieldEditor {

	private boolean workspaceBrowse;

	public MultiBrowseFieldEditor(String name, String labelText, boolean workspaceBrowse, Composite parent) {
		// workspaceBrowse must be set before createControl(), which reads it through
		// getNumberOfControls() and doFillIntoGrid(). The superclass constructor that takes a
		// parent would build the controls before this field is assigned.
		init(name, labelText);
		this.workspaceBrowse = workspaceBrowse;
		createControl(parent);
	}

	private int buttonCount() {
		return workspaceBrowse ? 2 : 1;
	}

	@Override
	public int getNumberOfControls() {
		// Label and text field plus one or two buttons, so 3 or 4 columns.
		return 2 + buttonCount();
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// The label and text field get the columns left after the buttons. For example, 4 columns
		// with the workspace button leave 2.
		super.doFillIntoGrid(parent, numColumns - buttonCount());
		if (workspaceBrowse) {
			// Added before "File System...", so it takes the left-hand button cell.
			button(parent, "Workspace...").addListener(SWT.Selection, e -> { //$NON-NLS-1$
				ContainerSelectionDialog dialog = new ContainerSelectionDialog(parent.getShell(),
						ResourcesPlugin.getWorkspace().getRoot(), false, "Select a workspace folder:"); //$NON-NLS-1$
				// The result is read only after OK.
				if (dialog.open() == Window.OK && dialog.getResult().length > 0) {
					// The dialog's results are workspace paths.
					setStringValue(PathUtil.workspaceLoc(((IPath) dialog.getResult()[0]).toString()));
				}
			});
		}
		button(parent, "File System...").addListener(SWT.Selection, e -> { //$NON-NLS-1$
			DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
			// Browsing starts at the folder currently entered.
			dialog.setFilterPath(getStringValue());
			String selected = dialog.open();
			if (selected != null) {
				setStringValue(selected);
			}
		});
	}

	private static Button button(Composite parent, String text) {
		Button result = new Button(parent, SWT.PUSH);
		result.setText(text);
		result.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		return result;
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		// Keeps the same columns reserved for the buttons as doFillIntoGrid().
		super.adjustForNumColumns(numColumns - buttonCount());
	}
}
