package com.alrarix.tools.ide.target.core.model;

/**
 * A target element with data. It keeps each key's data by refresh index and answers with the
 * data at its model's current snapshot index (for a live model, the latest data).
 */
public interface ITargetDataElement extends ITargetElement {

	/** @return the pid of a process, the tid of a thread, 0 for the system */
	int getID();

	/** @return the parent element, null for the system */
	ITargetDataElement getParent();

	/** @return the processes of a system or the threads of a process, as last refreshed */
	ITargetDataElement[] getChildren();

	/** @return the key's data, or null when the key was never refreshed */
	Object getData(DataKey key);

	/** @return the keys whose last refresh failed */
	DataKey[] getFailedRefreshKeys();

	/** @return a request that refreshes the keys of this element */
	ITargetRefreshRequest createRefreshRequest(DataKey[] keys);
}
