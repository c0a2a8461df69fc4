package com.alrarix.tools.utils.ui.dialogs;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for an existing file, typed in or browsed for; OK is enabled only while the file exists.
 */
public class FileSelectionAdvancedDialog extends Dialog {

	private Text text;
	private IPath path;

	public FileSelectionAdvancedDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Select File"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(3, false));
		new Label(area, SWT.NONE).setText("File:"); //$NON-NLS-1$
		text = new Text(area, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 350;
		text.setLayoutData(gd);
		// Rechecks OK on every change, including the text that Browse sets.
		text.addModifyListener(e -> update());
		Button browse = new Button(area, SWT.PUSH);
		browse.setText("Browse..."); //$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFileName(text.getText());
			String selected = dialog.open();
			if (selected != null) {
				text.setText(selected);
			}
		});
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The button bar is made after the dialog area, so the initial check of OK can only happen
		// here. With empty text, OK starts disabled.
		update();
	}

	private void update() {
		Button ok = getButton(IDialogConstants.OK_ID);
		// OK may not exist yet while the dialog area is being built.
		if (ok != null) {
			// Surrounding spaces are ignored here and in okPressed(). A directory does not count
			// as a file.
			ok.setEnabled(new File(text.getText().trim()).isFile());
		}
	}

	@Override
	protected void okPressed() {
		// The path is set only on OK, so it stays null when the dialog is cancelled.
		path = new Path(text.getText().trim());
		super.okPressed();
	}

	/** The chosen file, or null when the dialog was cancelled. */
	public IPath getPath() {
		return path;
	}
}
