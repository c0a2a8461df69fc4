package com.alrarix.tools.ide.sysinfo.log.core;

import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;

/**
 * Hears of the systems (snapshots of a target or of a log) added to the history, added again, and
 * removed from it. Calls may come from any thread.
 */
public interface IHistoryManagerListener {

	void systemAdded(ITargetDataElementSnapshot system);

	/**
	 * Called when a system already in the history is added again.
	 */
	void systemChanged(ITargetDataElementSnapshot system);

	void systemRemoved(ITargetDataElementSnapshot system);
}
