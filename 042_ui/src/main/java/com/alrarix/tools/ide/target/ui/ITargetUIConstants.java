package com.alrarix.tools.ide.target.ui;

/**
 * Ids of the target UI.
 */
public interface ITargetUIConstants {

	/** The id of the history view's update site. */
	String HISTORY_VIEW_CONTROLLER_SITE_ID = "com.alrarix.tools.ide.target.ui.historyViewControllerSite"; //$NON-NLS-1$
}
