/*
 * Lets the user turn the editor's QML Preview on or off through a single boolean field editor
 * bound to the "hidePreview" key of the plugin store. init records the stored value before any
 * edits, and the framework then builds the checkbox. performOk compares the saved choice with that
 * recorded value. When Preview goes from disabled to enabled, it deletes two marker files under
 * the target path so the startup compatibility check runs again.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class EditorPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	private static final String checkOkFile = ".simulator.check.ok";
	private static final String checkFailureFile = ".simulator.check.failed";

	private BooleanFieldEditor hidePreviewEditor;

	private boolean hidePreviewOld;

	public void init(IWorkbench workbench) {

		IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();
		setPreferenceStore(store);

		// Snapshot taken before editing; performOk needs it to detect the change from disabled to
		// enabled.
		hidePreviewOld = store.getBoolean("hidePreview");

		setDescription("Availability of QML Preview feature within editor can " +
				"be changed here. It requires restart of IDE. If enabled, QML " +
				"Preview compatibility check will run on startup.");
	}

	@Override
	public void createControl(Composite parent) {

		super.createControl(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
		"com.brarovia.tad.tools.qml.help.qml_editor_preference_page"); 
	}

	@Override
	protected void createFieldEditors() {

		hidePreviewEditor = new BooleanFieldEditor("hidePreview",
				"Disable QML Preview",
				getFieldEditorParent());
		addField(hidePreviewEditor);

	}

	public void propertyChange(PropertyChangeEvent event) {
	}

	@Override
	public boolean performOk() {

		boolean doOk = super.performOk();
		if (hidePreviewEditor != null) {
			boolean userSelected = hidePreviewEditor.getBooleanValue();
			// True only when the box is now unchecked and was checked at init, e.g. old=true,
			// new=false; File.delete just returns false when a marker file is absent.
			if (!userSelected && (userSelected != hidePreviewOld)) {
				// preview feature was previously disabled. clear value to
				// enable rerun of the check
				IPath target = QNXIdePlugin.getQnxTargetPath(null);
				File file = new File(target.append(checkOkFile).toOSString());
				file.delete();

				file = new File(target.append(checkFailureFile).toOSString());
				file.delete();
			}
		}
		return doOk;
	}

}
