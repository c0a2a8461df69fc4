/*
 * Supplies the hover-settings details to the shared configuration-block preference page: its help
 * id, a description taken from PreferencesMessages, the plugin store, and a
 * QMLEditorHoverConfigurationBlock built on the overlay store the base page passes in.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class QMLEditorHoverPreferencePage extends AbstractConfigurationBlockPreferencePage {

	@Override
	protected String getHelpId() {
		return "com.brarovia.tad.tools.qml.help.qml_editor_hovers_preference_page"; //$NON-NLS-1$
	}

	@Override
	protected void setDescription() {
		final String QMLEditorPreferencePage_hoverTab_title= PreferencesMessages.QMLEditorPreferencePage_hoverTab_title;
		setDescription(QMLEditorPreferencePage_hoverTab_title);
	}

	@Override
	protected void setPreferenceStore() {
		setPreferenceStore(QMLCorePlugin.getDefault().getPreferenceStore());
	}

	/**
	 * Returns null instead of creating a label widget for the description.
	 */
	protected Label createDescriptionLabel(Composite parent) {
		return null; // No description label required
	}

	@Override
	protected IPreferenceConfigurationBlock createConfigurationBlock(OverlayPreferenceStore overlayPreferenceStore) {
		return new QMLEditorHoverConfigurationBlock(this, overlayPreferenceStore);
	}

}
