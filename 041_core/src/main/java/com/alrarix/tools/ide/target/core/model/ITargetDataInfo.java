package com.alrarix.tools.ide.target.core.model;

/**
 * The data of an element as a data provider writes it.
 */
public interface ITargetDataInfo {

	/**
	 * Keeps the key's data at the index; with notify, the element's listeners hear of the change
	 * when the refresh ends.
	 */
	void setData(IRefreshIndex index, DataKey key, Object data, boolean notify);
}
