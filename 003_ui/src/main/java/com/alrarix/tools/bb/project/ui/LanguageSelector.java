/*
 * Wizard panel with C++ and C radio buttons, labelled with the Language display names and mapped
 * to LANGUAGE in the model. It follows the same order of create, init, apply and dispose as the
 * build style panel.
 */
package com.alrarix.tools.bb.project.ui;

import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.project.ui.model.IProjectWizardPanel;
import com.alrarix.tools.model.AnnotationModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class LanguageSelector implements IProjectWizardPanel {

	private Group panel;
	private Button cRadioButton;
	private Button cppRadioButton;

	@Override
	public void createControl(Composite parent, IWizardFeedback feedback) {
		panel = new Group(parent, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.spacing = 10;
		panel.setLayout(layout);
		panel.setText("Language");
		cppRadioButton = new Button(panel, SWT.RADIO);
		cppRadioButton.setText(Language.CPP.displayName());
		cRadioButton = new Button(panel, SWT.RADIO);
		cRadioButton.setText(Language.C.displayName());
	}

	@Override
	public Control getControl() {
		return panel;
	}

	@Override
	public void disposeControl() {
		// After disposal the button fields are null, so the panel must be created again before
		// initFrom or applyTo is called.
		panel.dispose();
		panel = null;
		cRadioButton = null;
		cppRadioButton = null;
	}

	@Override
	public void validate(IWizardFeedback feedback) {
	}

	@Override
	public void initFrom(AnnotationModel model) {
		Language language = model.get(BlackBerryProjectGenerator.LANGUAGE);
		// C++ is the default: only a stored C selects C, and a null value or any other language
		// selects C++.
		if (language != null && language.equals(Language.C)) {
			cRadioButton.setSelection(true);
		} else {
			cppRadioButton.setSelection(true);
		}
	}

	@Override
	public void applyTo(AnnotationModel model) {
		// applyTo always writes a language: C when its button is selected, and C++ in every other
		// case.
		if (cRadioButton.getSelection()) {
			model.set(BlackBerryProjectGenerator.LANGUAGE, Language.C);
		} else {
			model.set(BlackBerryProjectGenerator.LANGUAGE, Language.CPP);
		}
	}

}
