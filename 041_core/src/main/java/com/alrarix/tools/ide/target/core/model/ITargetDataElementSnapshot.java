package com.alrarix.tools.ide.target.core.model;

/**
 * An element of a snapshot: a copy of a model's data that later refreshes of the target leave
 * alone. Refreshing a snapshot moves its current index within the data it holds.
 */
public interface ITargetDataElementSnapshot extends ITargetDataElement {

	/** @return the snapshot of the parent element, null for the system */
	ITargetDataElementSnapshot getParentSnapshot();

	/** @return the earliest index this element and its descendants hold data at */
	IRefreshIndex getEarliestIndex();

	/** @return the latest index this element (with its descendants, if asked) holds data at */
	IRefreshIndex getLatestIndex(boolean includeChildren);
}
