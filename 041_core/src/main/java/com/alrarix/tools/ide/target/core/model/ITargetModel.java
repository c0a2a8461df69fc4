package com.alrarix.tools.ide.target.core.model;

import com.alrarix.tools.ide.target.core.ITargetConnection;

/**
 * The model of one target: its system element (the model itself) with the processes and threads
 * below it, filled by the data providers registered for the target's connection type.
 */
public interface ITargetModel extends ITargetDataElement {

	/**
	 * The connection's type picks the providers; a refresh fails every request when it is not
	 * connected.
	 */
	ITargetConnection getConnection();

	/** @return the system element */
	ITargetDataElement getSystem();

	/** @return a snapshot of the model's persistent data, holding the element's copy */
	ITargetDataElementSnapshot getSnapshot(ITargetDataElement element);

	/** @return the index the model's data is read at: the latest data's unless a snapshot moved it */
	IRefreshIndex getCurrentSnapshotIndex();

	/** @return the keys the model's data providers serve */
	DataKey[] getRegisteredDataKeys();
}
