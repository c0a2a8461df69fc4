package com.alrarix.tools.ide.project.ui.model;

import com.alrarix.tools.model.AnnotationModel;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A group of controls that a project type adds to the new-project page: created when the page
 * shows the type, filled from the model, validated, and applied to the model before the project
 * is created.
 */
public interface IProjectWizardPanel {

	/** The page that shows the panel. */
	interface IWizardFeedback {
	}

	/**
	 * Called whenever the page shows a new model. After disposeControl, the parent itself is
	 * disposed.
	 */
	void createControl(Composite parent, IWizardFeedback feedback);

	Control getControl();

	void disposeControl();

	/**
	 * Called on every name change and when the panels are shown, after the page's error message
	 * was cleared.
	 */
	void validate(IWizardFeedback feedback);

	void initFrom(AnnotationModel model);

	void applyTo(AnnotationModel model);
}
