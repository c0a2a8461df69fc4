/*
 * Decides whether a QML editor gets a live SimpleQMLPreview or the empty
 * IVisualEditorDisplay.NULL. create goes through a system-property switch, the SDK flavor, the
 * host OS, a runtime compatibility check and, once per JVM, a crash check based on a marker file
 * in the SDK target folder. Failed checks go through getNullAndDisablePreview, which may warn the
 * user and always writes the core plugin's hidePreview preference.
 */
package com.brarovia.tad.tools.qml.sim;

import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.IVisualEditorFactory;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;
import com.brarovia.tad.tools.qml.sim.check.RuntimeHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Specifies construction of <code>SimpleQMLPreview</code>
 * responsible for creating a visual representations of QML scripts.
 */
public class VisualEditorFactory implements IVisualEditorFactory {

	/**
	 * Marker file kept in the SDK target folder while the preview is in use.
	 */
	private static final String recoveryFile = ".simulator.preview.running";

	/**
	 * Static, so only the first create call in a JVM runs the crash check, whichever factory
	 * instance makes it.
	 */
	private static boolean crashCheck = false;

	private static final String CORE_PLUGIN_ID = "com.brarovia.tad.tools.qml.core";

	// preference identifier that stores value used to determine if the 
	// preview is disabled
	private static final String OPTION_HIDE_PREVIEW = "hidePreview";

	public IVisualEditorDisplay create(Composite parent, IQMLModelContext context) {

		// When this property is true, the preview is skipped without changing any preference.
		Boolean ignoreVisualEditor = Boolean.parseBoolean(System.getProperty("com.brarovia.tad.tools.qml.simulator.ignore", "false"));

		if (ignoreVisualEditor) {
			return IVisualEditorDisplay.NULL;
		}

		if (SDKInfo.get(null).getFlavor() == SDKInfo.Flavor.UNSUPPORTED) {
			return IVisualEditorDisplay.NULL;
		}

		// Only Windows and macOS build a preview; other systems fall through to the empty display
		// at the end.
		if ("win32".equals(Platform.getOS()) || "macosx".equals(Platform.getOS())) {

			Shell shell = parent.getShell();
			IPath targetDir = QNXIdePlugin.getQnxTargetPath(null);
			try {
				// first check for runtime and update the config if it fails
				int success = checkAndLog(targetDir, false, shell);
				if (success != 0) {
					return getNullAndDisablePreview(shell, success);
				}
			} catch (Exception e) {
				return getNullAndDisablePreview(shell, 20);
			}

			if (!crashCheck) {

				// The flag is set before any dialog or file work, so a failure below is not
				// retried on the next editor.
				crashCheck = true;

				// check if recovery file exists, if it does ask the user if they want to proceed
				File recovery = new File(targetDir.append(recoveryFile).toOSString());
				// The file surviving means the last session ended without running its deleteOnExit
				// hooks.
				if (recovery.exists()) {

					// ask user if they want to enable the preview
					boolean activate = MessageDialog.openQuestion(parent.getShell(), "Possible IDE crash detected.", "Possible IDE crash was detected. It may be caused by qml preview feature.\n" 
							+ "To prevent data loss qml preview feature is disabled for current SDK.\n\n"
							+ "Do you want to enable qml preview feature?\n(QML Preview compatibility check will be run.)");

					// Deletion is scheduled whatever the answer, so the next normal exit clears
					// the marker.
					recovery.deleteOnExit();

					if (!activate) {
						Activator.log(IStatus.INFO, "User deactivated qml preview after possible IDE crash.");
						// disable the preview
						return getNullAndDisablePreview(shell, 20);
					} else {
						try {
							// run a forced compatibility check
							int success = checkAndLog(targetDir, true, shell);
							if (success != 0) {
								return getNullAndDisablePreview(shell, success);
							}
						} catch (Exception e) {
							return getNullAndDisablePreview(shell, 20);
						}
					}

				} else {
					// create a recovery file and delete it on exit, to leave it in case of simulator crash
					try {
						// The marker exists for the life of this JVM and is removed only on a
						// normal shutdown, which lets the next start spot an abnormal end.
						recovery.createNewFile();
						recovery.deleteOnExit();
					} catch (IOException e) {
						Activator.log(IStatus.WARNING, "Cannot track qml preview crashes.", e);	
						Activator.logger.log(Level.WARNING, "Cannot track qml preview crashes.", e);
					}
				}
			}

			try {
				// If construction fails, the error is logged and the empty display is returned
				// with the preference unchanged.
				return new SimpleQMLPreview(parent, context);
			}
			catch (Exception e) {
				Activator.log(IStatus.ERROR, e.getMessage(), e);
			}
		}
		Activator.log(IStatus.INFO, "Returning empty instance. No visual editor available.");
		return IVisualEditorDisplay.NULL;
	}

	/**
	 * Returns 0 without checking when simulator.forceDebug is true. Otherwise the check's standard
	 * and error output both go to one in-memory buffer. That buffer is logged at INFO for 0 and at
	 * ERROR for other results, except 100, which is not logged.
	 */
	private int checkAndLog(IPath targetDir, boolean forceCheck, final Shell shell) {

		// the check is skipped when the simulator.forceDebug property is set
		boolean forceDebug = Boolean.parseBoolean(System.getProperty("simulator.forceDebug", "false"));

		if (forceDebug) {
			return 0;
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
		PrintStream out = new PrintStream(buffer);
		out.println("QML Preview compatibility check log.");
		int result = RuntimeHelper.checkQMLPreviewAvailability(shell, targetDir, forceCheck, out, out);
		// 100 is still non-zero, so create disables the preview for it, but silently.
		if (result != 100) {
			out.flush();
			Activator.log((result == 0? IStatus.INFO : IStatus.ERROR), buffer.toString());
		}
		out.close();
		return result;
	}

	private IVisualEditorDisplay getNullAndDisablePreview(Shell shell, int result) {

		// The user is warned for every code except 0 and 100, while the preference is written in
		// every case.
		if (result != 100 && result != 0) {
			MessageDialog.openWarning(shell, "QML Preview compatibility check", "QML Preview compatibility check failed. QML Preview is disabled.");
		}
		setHidePreviewPreference();
		return IVisualEditorDisplay.NULL;
	}

	private void setHidePreviewPreference() {

		// Writes hidePreview=true in the instance scope of the core plugin.
		IPreferenceStore preferenceStore = new ScopedPreferenceStore(
				InstanceScope.INSTANCE, CORE_PLUGIN_ID);
		preferenceStore.setValue(OPTION_HIDE_PREVIEW, true);
	}

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		//NOP
	}
}
