package com.alrarix.tools.ide.SystemProfiler.ui.panes;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.widgets.Canvas;

/**
 * A page of the trace editor, registered with the extension point
 * com.alrarix.tools.ide.SystemProfiler.ui.panes. The editor hands it the pane info, then its canvas.
 */
public interface ISystemProfilerPane {
	void setPaneInfo(PaneInfo info);

	PaneInfo getPaneInfo();

	/**
	 * Called after setPaneInfo. The pane draws on this canvas until dispose.
	 */
	void createControls(Canvas canvas);

	/** @return the actions for the pane's toolbar, or null */
	ActionContributionItem[] getToolbarAdditions();

	void dispose();
}
