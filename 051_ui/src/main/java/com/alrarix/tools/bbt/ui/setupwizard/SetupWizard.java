package com.alrarix.tools.bbt.ui.setupwizard;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;
import com.alrarix.tools.bbt.internal.ui.Activator;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.core.QnxConfig;
import com.alrarix.tools.ide.ui.ConfigurationChangedRestartDialog;
import com.alrarix.tools.ide.ui.DetailedInstallSelectionBlock;

import java.io.File;
import java.security.KeyStore;
import java.util.Objects;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The SDK setup wizard: the SDK install the workspace builds with, then the developer's keystore
 * and its password, which release packages are signed with.
 */
class SetupWizard extends Wizard {

	/**
	 * Null when no SDK is found; the SDK page then shows a warning instead of validation results.
	 */
	private final IBlackBerryTabletSDKDescriptor sdk;
	private final DetailedInstallSelectionBlock installs = new DetailedInstallSelectionBlock();
	/**
	 * Both fields stay null until the signing page is created, so performFinish checks keystore
	 * before reading either.
	 */
	private Text keystore;
	private Text password;

	SetupWizard(IBlackBerryTabletSDKDescriptor sdk) {
		this.sdk = sdk;
		setWindowTitle("SDK Setup"); //$NON-NLS-1$
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("sdk") { //$NON-NLS-1$
			@Override
			public void createControl(Composite parent) {
				setTitle("SDK"); //$NON-NLS-1$
				setDescription("Choose the SDK install that the workspace builds with."); //$NON-NLS-1$
				Composite panel = new Composite(parent, SWT.NONE);
				panel.setLayout(new GridLayout());
				installs.createContents(panel);
				if (sdk == null) {
					setMessage("No SDK is set up.", WARNING); //$NON-NLS-1$
				} else {
					IStatus status = sdk.getValidator().validate();
					if (!status.isOK()) {
						setMessage(status.getMessage(), WARNING);
					}
				}
				setControl(panel);
			}
		});
		addPage(new WizardPage("signing") { //$NON-NLS-1$
			@Override
			public void createControl(Composite parent) {
				setTitle("Signing"); //$NON-NLS-1$
				setDescription("Choose the keystore that holds your signing key (alias \"author\"), and its password."); //$NON-NLS-1$
				Composite panel = new Composite(parent, SWT.NONE);
				panel.setLayout(new GridLayout(3, false));
				new Label(panel, SWT.NONE).setText("Keystore:"); //$NON-NLS-1$
				keystore = new Text(panel, SWT.BORDER);
				keystore.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				// No Modify listener exists yet, so filling in the stored path does not run
				// validation against a password field that does not exist yet.
				keystore.setText(keystorePreference());
				Button browse = new Button(panel, SWT.PUSH);
				browse.setText("Browse..."); //$NON-NLS-1$
				browse.addListener(SWT.Selection, event -> {
					String file = new FileDialog(getShell(), SWT.OPEN).open();
					if (file != null) {
						keystore.setText(file);
					}
				});
				new Label(panel, SWT.NONE).setText("Password:"); //$NON-NLS-1$
				password = new Text(panel, SWT.BORDER | SWT.PASSWORD);
				password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				// Added only after password exists, because validate reads both fields.
				keystore.addListener(SWT.Modify, event -> validate(this));
				password.addListener(SWT.Modify, event -> validate(this));
				setControl(panel);
			}
		});
	}

	private static String keystorePreference() {
		return BlackBerryTabletCorePlugin.getDefault().getPreferenceStore().get(BarSignerTool.CERTIFICATE_PATH_PREFERENCE, ""); //$NON-NLS-1$
	}

	/** An empty keystore leaves signing as it is; a keystore must exist and open with the password. */
	private void validate(WizardPage page) {
		// An empty keystore path is not an error, and the page counts as complete.
		String error = null;
		String file = keystore.getText().trim();
		if (!file.isEmpty()) {
			if (!new File(file).isFile()) {
				error = "The keystore does not exist."; //$NON-NLS-1$
			} else {
				try {
					// Loading the keystore is the check. Any failure is reported as a wrong
					// password, whatever its cause: a wrong password, an unreadable file or an
					// unknown format.
					KeyStore.getInstance(new File(file), password.getText().toCharArray());
				} catch (Exception e) {
					error = "The password does not open the keystore."; //$NON-NLS-1$
				}
			}
		}
		page.setErrorMessage(error);
		page.setPageComplete(error == null);
	}

	@Override
	public boolean performFinish() {
		// Signing is left as it is when the path is empty, or when it equals the stored path and
		// no password was typed.
		if (keystore != null && !keystore.getText().trim().isEmpty()
				&& !(password.getText().isEmpty() && keystore.getText().trim().equals(keystorePreference()))) {
			String file = keystore.getText().trim();
			try {
				BlackBerryTabletCorePlugin.getDefault().getPreferenceStore().put(BarSignerTool.CERTIFICATE_PATH_PREFERENCE, file);
				BlackBerryTabletCorePlugin.getDefault().getPreferenceStore().flush();
			} catch (BackingStoreException e) {
				Activator.error(e);
			}
			// The password is set even when saving the path fails; that failure is only logged.
			ISigningCredentialsProviderRegistry.INSTANCE.setKeystorePassword(file, password.getText());
		}
		QnxConfig.InstallData install = installs.getSelectedInstall();
		// The install is switched only when it differs from the current one and setCurrentInstall
		// reports success. A restart happens only if the user accepts the dialog.
		if (install != null && !Objects.equals(install, QNXIdePlugin.getCurrentInstall(null))
				&& QNXIdePlugin.setCurrentInstall(null, install)
				&& new ConfigurationChangedRestartDialog(getShell()).open() == Window.OK) {
			// Posted with asyncExec so that it runs only after performFinish has returned.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().restart());
		}
		// Always closes the wizard.
		return true;
	}
}
