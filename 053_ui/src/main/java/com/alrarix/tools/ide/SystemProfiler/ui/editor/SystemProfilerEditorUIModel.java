package com.alrarix.tools.ide.SystemProfiler.ui.editor;

import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfo;

/**
 * What a trace editor shows; its panes share one pane info.
 */
public class SystemProfilerEditorUIModel {
	final PaneInfo fPaneInfo;

	public SystemProfilerEditorUIModel(PaneInfo paneInfo) {
		fPaneInfo = paneInfo;
	}

	/**
	 * The same pane info for the editor's whole life; it is set once, at construction.
	 */
	public PaneInfo getActivePaneInfo() {
		return fPaneInfo;
	}
}
