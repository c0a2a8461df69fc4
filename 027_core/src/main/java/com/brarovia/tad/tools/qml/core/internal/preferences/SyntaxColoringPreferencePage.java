/*
 * Preference page that contains only the syntax coloring block, backed by QMLCorePlugin's
 * preference store and shown without a description label.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SyntaxColoringPreferencePage extends AbstractConfigurationBlockPreferencePage {

	@Override
	protected String getHelpId() {
		return "com.brarovia.tad.tools.qml.help.qml_editor_syntax_coloring_preference_page";
	}

	@Override
	protected void setDescription() {
		String description = PreferencesMessages.QMLEditorPreferencePage_hoverTab_title;
		setDescription(description);
	}

	@Override
	protected void setPreferenceStore() {
		setPreferenceStore(QMLCorePlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected Label createDescriptionLabel(Composite parent) {
		return null;
	}

	@Override
	protected IPreferenceConfigurationBlock createConfigurationBlock(OverlayPreferenceStore overlayPreferenceStore) {
		// Each call makes a new block, and that block registers its color and font keys in the
		// overlay store passed here.
		return new SyntaxColoringConfigurationBlock(overlayPreferenceStore);
	}

}
