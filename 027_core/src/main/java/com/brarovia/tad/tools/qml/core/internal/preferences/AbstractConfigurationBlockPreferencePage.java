package com.brarovia.tad.tools.qml.core.internal.preferences;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * A workbench preference page made of one configuration block. The block edits an overlay of the
 * page's preference store, written back only when the page is accepted.
 */
public abstract class AbstractConfigurationBlockPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private final OverlayPreferenceStore overlayStore;
	private final IPreferenceConfigurationBlock configurationBlock;

	public AbstractConfigurationBlockPreferencePage() {
		// These run from the constructor before the subclass's own fields are set, so overrides
		// must not rely on them.
		setDescription();
		setPreferenceStore();
		// Created with no keys. The block adds its own while being created, before the store is
		// loaded.
		overlayStore = new OverlayPreferenceStore(getPreferenceStore(), new OverlayPreferenceStore.OverlayKey[0]);
		configurationBlock = createConfigurationBlock(overlayStore);
	}

	protected abstract String getHelpId();

	protected abstract void setDescription();

	protected abstract void setPreferenceStore();

	protected abstract IPreferenceConfigurationBlock createConfigurationBlock(OverlayPreferenceStore overlayPreferenceStore);

	public void init(IWorkbench workbench) {
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), getHelpId());
	}

	@Override
	protected Control createContents(Composite parent) {
		// Loaded and started before the block makes its controls, which read the store as they are
		// made.
		overlayStore.load();
		overlayStore.start();
		Control control = configurationBlock.createControl(parent);
		configurationBlock.initialize();
		Dialog.applyDialogFont(control);
		return control;
	}

	@Override
	public boolean performOk() {
		// The block finishes first. Then only values that differ are written to the page's store.
		configurationBlock.performOk();
		overlayStore.propagate();
		return true;
	}

	@Override
	public void performDefaults() {
		// Defaults are set before the block runs, so the block reads them.
		overlayStore.loadDefaults();
		configurationBlock.performDefaults();
		super.performDefaults();
	}

	@Override
	public boolean performCancel() {
		return configurationBlock.performCancel() && super.performCancel();
	}

	@Override
	public void dispose() {
		configurationBlock.dispose();
		// Stops following changes of the page's store.
		overlayStore.stop();
		super.dispose();
	}
}
