/*
 * Wizard panel that offers a read-only list of common build configuration names and carries the
 * chosen name to and from the model under ACTIVE_CONFIGURATION. createControl must run first,
 * because it builds the combo, fills it and selects the first entry. initFrom then replaces that
 * selection with the model's value or the preference default, and applyTo writes the selected item
 * back.
 */
package com.alrarix.tools.bb.project.ui;

import com.alrarix.tools.ide.bbt.internal.core.BBTCorePreferences;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.project.ui.model.IProjectWizardPanel;
import com.alrarix.tools.model.AnnotationModel;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class ActiveConfigurationSelector implements IProjectWizardPanel {

	private Group panel;
	private Combo configSelector;

	@Override
	public void initFrom(AnnotationModel model) {
		String activeConfigName = (String) model
				.get(BlackBerryProjectGenerator.ACTIVE_CONFIGURATION);
		// Only a model with no stored choice gets the preference default; a stored name is
		// selected in the combo when it is in the list.
		if (activeConfigName == null) {
			String defaultActiveConfig = BBTCorePreferences
					.getNewProjectActiveConfiguration();
			if (defaultActiveConfig != null) {
				// Matching is an exact string match. With items A, B, C and a default of B,
				// indexOf returns 1 and B is selected. A miss only logs an error and keeps the
				// earlier selection.
				int i = Arrays.asList(configSelector.getItems()).indexOf(
						defaultActiveConfig);
				if (i != -1) {
					configSelector.select(i);
				} else {
					BlackBerryNewProjectPlugin
							.error("Default active configuration not found in list of all configurations");
				}
			} else {
				BlackBerryNewProjectPlugin
						.error("Default active configuration not found");
			}
		} else {
			int i = Arrays.asList(configSelector.getItems()).indexOf(
					activeConfigName);
			// A stored name that is not in the list is ignored without a message, so the entry
			// chosen by createControl stays selected.
			if (i != -1) {
				configSelector.select(i);
			}
		}
	}

	@Override
	public void applyTo(AnnotationModel model) {
		// This needs a selection to exist. createControl selects index 0, which gives a valid
		// index whenever the list has entries.
		int selectedIndex = configSelector.getSelectionIndex();
		String activeConfigName = configSelector.getItem(selectedIndex);
		model.set(BlackBerryProjectGenerator.ACTIVE_CONFIGURATION,
				activeConfigName);
	}

	@Override
	public void createControl(Composite parent, IWizardFeedback feedback) {
		panel = new Group(parent, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.spacing = 10;
		panel.setLayout(layout);
		panel.setText("Active Configuration");
		configSelector = new Combo(panel, SWT.READ_ONLY);
		for (String configName : NewProjectDescriptor
				.getCommonBuildConfigurationNames()) {
			configSelector.add(configName);
		}
		configSelector.select(0);
	}

	@Override
	public void disposeControl() {
		panel.dispose();
	}

	@Override
	public Control getControl() {
		return panel;
	}

	@Override
	public void validate(IWizardFeedback feedback) {
	}

}
