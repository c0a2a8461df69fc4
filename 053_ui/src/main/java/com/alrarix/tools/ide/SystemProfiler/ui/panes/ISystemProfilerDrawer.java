package com.alrarix.tools.ide.SystemProfiler.ui.panes;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;

/**
 * Draws a timeline pane's canvas; registered with the extension point
 * com.alrarix.tools.ide.SystemProfiler.Timeline.TimelineDrawer.
 */
public interface ISystemProfilerDrawer {
	/**
	 * The canvas data must already be the pane, because the standard drawer casts it.
	 */
	void initialize(Canvas canvas, PaneInfo info);

	void paint(GC gc);

	void dispose();
}
