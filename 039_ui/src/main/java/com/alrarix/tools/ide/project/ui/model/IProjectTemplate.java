package com.alrarix.tools.ide.project.ui.model;

/** A template that a project type offers; the chosen one is the model's {@link NewProject#PROJECT_TEMPLATE}. */
public interface IProjectTemplate {

	/**
	 * The text shown in the template list.
	 */
	String getName();

	String getDescription();
}
