package com.alrarix.tools.ide.target.core.model;

/**
 * The point in time a refresh gathered data at; the elements keep their data by it.
 */
public interface IRefreshIndex {

	/** @return the time in milliseconds since the epoch */
	long getTime();
}
