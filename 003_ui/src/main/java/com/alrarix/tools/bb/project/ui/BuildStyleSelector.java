/*
 * Wizard panel with Managed and Makefile radio buttons that maps to BUILD_STYLE in the model.
 * createControl builds the buttons with neither selected, initFrom selects one from the model, and
 * applyTo writes the choice back.
 */
package com.alrarix.tools.bb.project.ui;

import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.project.ui.model.IProjectWizardPanel;
import com.alrarix.tools.model.AnnotationModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class BuildStyleSelector implements IProjectWizardPanel {

	private Group panel;
	private Button makefileRadioButton;
	private Button managedRadioButton;

	@Override
	public void createControl(Composite parent, IWizardFeedback feedback) {
		panel = new Group(parent, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.spacing = 10;
		panel.setLayout(layout);
		panel.setText("Build");
		managedRadioButton = new Button(panel, SWT.RADIO);
		managedRadioButton.setText("Managed");
		makefileRadioButton = new Button(panel, SWT.RADIO);
		makefileRadioButton.setText("Makefile");
	}

	@Override
	public Control getControl() {
		return panel;
	}

	@Override
	public void disposeControl() {
		// The fields are cleared after disposal, so initFrom and applyTo need a new createControl
		// before they are used again.
		panel.dispose();
		panel = null;
		makefileRadioButton = null;
		managedRadioButton = null;
	}

	@Override
	public void validate(IWizardFeedback feedback) {
	}

	@Override
	public void initFrom(AnnotationModel model) {
		BuildStyle style = model.get(BlackBerryProjectGenerator.BUILD_STYLE);
		// Managed is the fallback: it is chosen for MANAGED, for any other style, and when the
		// model holds no style.
		if (style != null && style.equals(BuildStyle.MAKEFILE)) {
			makefileRadioButton.setSelection(true);
		} else {
			managedRadioButton.setSelection(true);
		}
	}

	@Override
	public void applyTo(AnnotationModel model) {
		// MAKEFILE is written only when its button is selected; otherwise MANAGED is written, so
		// the model always ends up with a build style.
		if (makefileRadioButton.getSelection()) {
			model.set(BlackBerryProjectGenerator.BUILD_STYLE, BuildStyle.MAKEFILE);
		} else {
			model.set(BlackBerryProjectGenerator.BUILD_STYLE, BuildStyle.MANAGED);
		}
	}

}
