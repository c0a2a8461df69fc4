package com.alrarix.tools.ide.bbt.target.ui.internal.actions;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetTargetProvider;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Makes a device target: asks for its name, host and device password, and has the target provider
 * create it (the target's project, its configuration, its credentials and, when there is none yet,
 * the SSH key).
 */
public class NewBBTTargetAction extends Action {

	private final Shell shell;

	public NewBBTTargetAction(Shell shell, String text) {
		super(text);
		this.shell = shell;
	}

	@Override
	public void run() {
		// The same provider both checks the name in the dialog and creates the target.
		final BBTTargetTargetProvider provider = new BBTTargetTargetProvider();
		final TargetDialog dialog = new TargetDialog(shell, provider);
		if (dialog.open() != Window.OK) {
			return;
		}
		// One-element array so the lambda can hand back the created target.
		final ITarget[] target = new ITarget[1];
		try {
			// Forked but not cancelable.
			new ProgressMonitorDialog(shell).run(true, false,
					monitor -> target[0] = provider.createTarget(dialog.name, dialog.host, dialog.password, monitor));
		} catch (InvocationTargetException | InterruptedException e) {
			// no target is made
		}
		// Null covers both a thrown exception and a null from createTarget; the exception's own
		// message is not shown.
		if (target[0] == null) {
			MessageDialog.openError(shell, getText(), NLS.bind("The target {0} could not be created.", dialog.name)); //$NON-NLS-1$
		}
	}

	/** The new target's name, host and password; the name must be one no target has. */
	private static final class TargetDialog extends TitleAreaDialog {

		private final BBTTargetTargetProvider provider;
		private Text nameText;
		private Text hostText;
		private Text passwordText;
		/**
		 * Set only in okPressed, so they are read only after open returns OK.
		 */
		String name;
		String host;
		String password;

		TargetDialog(Shell shell, BBTTargetTargetProvider provider) {
			super(shell);
			this.provider = provider;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("New Device Target"); //$NON-NLS-1$
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			setTitle("New Device Target"); //$NON-NLS-1$
			setMessage("The device's address and its device password."); //$NON-NLS-1$
			Composite fields = new Composite(area, SWT.NONE);
			fields.setLayout(new GridLayout(2, false));
			fields.setLayoutData(new GridData(GridData.FILL_BOTH));
			nameText = field(fields, "Name:", SWT.NONE); //$NON-NLS-1$
			hostText = field(fields, "Host name or IP address:", SWT.NONE); //$NON-NLS-1$
			passwordText = field(fields, "Device password:", SWT.PASSWORD); //$NON-NLS-1$
			return area;
		}

		private Text field(Composite parent, String label, int style) {
			new Label(parent, SWT.NONE).setText(label);
			Text text = new Text(parent, SWT.BORDER | style);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.addModifyListener(event -> validate());
			return text;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			validate();
		}

		private void validate() {
			// Modify events can come before createButtonsForButtonBar has made the OK button; that
			// method calls validate once the button exists.
			if (getButton(IDialogConstants.OK_ID) == null) {
				return;
			}
			// The name is checked before the host, and only the first error is shown.
			IStatus status = provider.validateTargetName(nameText.getText().trim());
			String error = !status.isOK() ? status.getMessage()
					: hostText.getText().trim().isEmpty() ? "Enter the device's host name or IP address." : null; //$NON-NLS-1$
			// An empty name shows no error text, so a fresh dialog is not flagged, but OK stays
			// disabled while error is set.
			setErrorMessage(nameText.getText().trim().isEmpty() ? null : error);
			getButton(IDialogConstants.OK_ID).setEnabled(error == null);
		}

		@Override
		protected void okPressed() {
			name = nameText.getText().trim();
			host = hostText.getText().trim();
			// Unlike the name and host, the password is not trimmed.
			password = passwordText.getText();
			super.okPressed();
		}
	}
}
