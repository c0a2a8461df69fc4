package com.alrarix.tools.ide.SystemProfiler.ui.panes;

public interface IPaneInfoListener {
	/**
	 * Runs synchronously, on the thread that changed the pane info.
	 */
	void infoChanged(PaneInfoEvent e);
}
