/*
 * Callback receiving the current set of distinct property values.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import java.util.Set;

public interface IUniquePropertyListener<T>
{
	public void uniquePropertyChanged(Set<T> uniqueKeys);
}
