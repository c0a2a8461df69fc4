package com.brarovia.tad.tools.qml.project;

import org.eclipse.core.resources.IProjectDescription;

/**
 * Contributed to the extension point <code>com.brarovia.tad.tools.qml.project.contribution</code>
 * (an <code>enhancer</code> in its <code>newProject</code> element): changes the description of
 * each new QML project, such as its natures or builders, before it is written.
 */
public interface IProjectEnhancer {

	/**
	 * Called once per new project, before its description is written. Changes made here are the
	 * ones that get written.
	 */
	void enhance(IProjectDescription description);
}
