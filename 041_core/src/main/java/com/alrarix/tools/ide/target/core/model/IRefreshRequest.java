package com.alrarix.tools.ide.target.core.model;

/**
 * The part of a refresh that asks for some keys of one element.
 */
public interface IRefreshRequest {

	ITargetDataElement getElement();

	/**
	 * The children key is already resolved to the element's own child key here.
	 */
	DataKey[] getKeys();

	/** @return the index the gathered data is kept at */
	IRefreshIndex getRefreshIndex();
}
