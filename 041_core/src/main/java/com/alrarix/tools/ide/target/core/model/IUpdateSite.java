package com.alrarix.tools.ide.target.core.model;

import org.eclipse.jface.viewers.StructuredViewer;

/**
 * A part that shows target elements and has their models refreshed through its controller: the
 * models are those of the elements its viewer shows at the top. It hears how each refresh went.
 */
public interface IUpdateSite {

	String getSiteID();

	StructuredViewer getViewer();

	/** Targets were added or removed. */
	void updateParticpantChanged();

	/**
	 * Called once per element request when the refresh was canceled, before targetRefreshComplete.
	 */
	void refreshAborted(IRefreshRequest request);

	void refreshFailed(IRefreshRequest request, String reason);

	void refreshed(IRefreshRequest request);

	/**
	 * Called last, once per refresh, however it went.
	 */
	void targetRefreshComplete(ITargetRefreshRequest request);
}
