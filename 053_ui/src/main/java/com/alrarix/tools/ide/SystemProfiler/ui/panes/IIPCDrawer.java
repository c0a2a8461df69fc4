package com.alrarix.tools.ide.SystemProfiler.ui.panes;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;

/**
 * Draws the messages between elements over a timeline drawer's rows; registered with the
 * extension point com.alrarix.tools.ide.SystemProfiler.Timeline.IPCDrawer.
 */
public interface IIPCDrawer {
	/**
	 * The timeline drawer supplies row positions through getRowBounds and cycleToX.
	 */
	void initialize(Canvas canvas, PaneInfo info, SystemProfilerDrawer drawer);

	void paint(GC gc);

	void dispose();
}
