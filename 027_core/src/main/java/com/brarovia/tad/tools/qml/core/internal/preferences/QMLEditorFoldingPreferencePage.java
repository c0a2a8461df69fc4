/*
 * Preference page for QML code folding that manages its own five checkboxes instead of JFace field
 * editors. createFieldEditors builds the checkboxes and immediately loads them from the plugin
 * store. performDefaults copies the store defaults into the widgets without saving, and performOk
 * writes every checkbox back to the store. Values therefore reach the store only when performOk
 * runs.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page for QML Editor Folding preferences.
 */
public class QMLEditorFoldingPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	// widgets
	private Button enableFoldingButton;
	private Button commentsButton;
	private Button headerCommentsButton;
	private Button objectButton;
	private Button functionButton;

	/**
	 * Construct a new preference page.
	 */
	public QMLEditorFoldingPreferencePage() {
		// Set in the constructor so the store is available before createFieldEditors runs
		// initializeValues.
		IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();
		setPreferenceStore(store);
	}
	
	/**
	 * Requires the buttons to exist; it is called only from createFieldEditors after they are
	 * created.
	 */
	private void initializeValues() 
	{
		IPreferenceStore store = getPreferenceStore();
		
		enableFoldingButton.setSelection(store.getBoolean(PreferenceConstants.PREF_ENABLE_CODE_FOLDING));
		
		commentsButton.setSelection(store.getBoolean(PreferenceConstants.PREF_INITIAL_FOLD_COMMENT));
		headerCommentsButton.setSelection(store.getBoolean(PreferenceConstants.PREF_INITIAL_FOLD_HEADER_COMMENT));
		objectButton.setSelection(store.getBoolean(PreferenceConstants.PREF_INITIAL_FOLD_OBJECT));
		functionButton.setSelection(store.getBoolean(PreferenceConstants.PREF_INITIAL_FOLD_FUNCTION));
	}
	
	/**
	 * Uses getDefaultBoolean, so the checkboxes show the initializer's defaults (folding on, only
	 * header comments checked) while the stored values stay unchanged until OK.
	 */
	private void restoreDefaultValues() 
	{
		IPreferenceStore store = getPreferenceStore();
		
		enableFoldingButton.setSelection(store.getDefaultBoolean(PreferenceConstants.PREF_ENABLE_CODE_FOLDING));
		
		commentsButton.setSelection(store.getDefaultBoolean(PreferenceConstants.PREF_INITIAL_FOLD_COMMENT));
		headerCommentsButton.setSelection(store.getDefaultBoolean(PreferenceConstants.PREF_INITIAL_FOLD_HEADER_COMMENT));
		objectButton.setSelection(store.getDefaultBoolean(PreferenceConstants.PREF_INITIAL_FOLD_OBJECT));
		functionButton.setSelection(store.getDefaultBoolean(PreferenceConstants.PREF_INITIAL_FOLD_FUNCTION));
	}

	@Override
	protected void createFieldEditors() {

		// A single-column layout without margins puts each widget on its own row, flush with the
		// field-editor area.
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		Composite mainComposite = new Composite(getFieldEditorParent(),
				SWT.NONE);
		mainComposite.setLayout(layout);
		mainComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL));
		
		enableFoldingButton = new Button(mainComposite, SWT.CHECK);
		enableFoldingButton.setText("Enable folding");
		
		// An empty label adds a blank row between the master toggle and the initial-fold group.
		Label seperator = new Label(mainComposite, SWT.NONE);
		seperator.setText("");
		
		Label initialFoldLabel = new Label(mainComposite, SWT.NONE);
		initialFoldLabel.setText("Initially fold these elements:");
		
		commentsButton = new Button(mainComposite, SWT.CHECK);
		commentsButton.setText("Comments");
		
		headerCommentsButton = new Button(mainComposite, SWT.CHECK);
		headerCommentsButton.setText("Header Comments");
		
		objectButton = new Button(mainComposite, SWT.CHECK);
		objectButton.setText("Non-root Objects");
		
		functionButton = new Button(mainComposite, SWT.CHECK);
		functionButton.setText("Functions");
		
		
		// Must follow the button creation above, since initializeValues dereferences every button
		// field.
		initializeValues();
		
		mainComposite.pack();
	}

	public void init(IWorkbench workbench) {
	}
	
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(),
		"com.brarovia.tad.tools.qml.help.qml_editor_folding_preference_page"); 
	}
	
	@Override
	protected void performDefaults() {

		// super.performDefaults is not called, as the page holds no field editors to reset.
		restoreDefaultValues();
	}
	
	@Override
	public boolean performOk() {

		// All five keys are written from the current widget state, and the page always reports
		// success.
		IPreferenceStore store = getPreferenceStore();
		store.setValue(PreferenceConstants.PREF_ENABLE_CODE_FOLDING, enableFoldingButton.getSelection());
		store.setValue(PreferenceConstants.PREF_INITIAL_FOLD_COMMENT, commentsButton.getSelection());
		store.setValue(PreferenceConstants.PREF_INITIAL_FOLD_HEADER_COMMENT, headerCommentsButton.getSelection());
		store.setValue(PreferenceConstants.PREF_INITIAL_FOLD_OBJECT, objectButton.getSelection());
		store.setValue(PreferenceConstants.PREF_INITIAL_FOLD_FUNCTION, functionButton.getSelection());

		return true;
	}
}
