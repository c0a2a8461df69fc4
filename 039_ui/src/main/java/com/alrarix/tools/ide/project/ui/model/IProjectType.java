package com.alrarix.tools.ide.project.ui.model;

/** A kind of project that a new-project wizard offers; the chosen one is the model's {@link NewProject#PROJECT_TYPE}. */
public interface IProjectType {

	String getName();

	ICategory getCategory();

	/** The group the wizard lists the type in. */
	interface ICategory {
		/**
		 * Categories with equal names share one group.
		 */
		String getName();
	}
}
