package com.alrarix.tools.ide.project.ui.model;

import java.util.Collection;

/** The templates of a project type (its <code>templates</code> element). */
public interface IProjectTemplateProvider {

	/**
	 * Asked on each selection of the type; the list shows the elements in the returned order.
	 */
	Collection<? extends IProjectTemplate> getTemplates();
}
