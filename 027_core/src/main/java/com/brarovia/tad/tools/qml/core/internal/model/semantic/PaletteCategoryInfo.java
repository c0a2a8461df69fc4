/*
 * Immutable pair of a display name and a dynamic flag; ModelInfo filters the items of dynamic
 * categories by the resolver's visible palette items and returns the items of others unfiltered.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;

public class PaletteCategoryInfo implements IPaletteCategoryInfo {
	
	private final String displayName;
	private final boolean isDynamic;
	
	public PaletteCategoryInfo(final String displayName, final boolean isDynamic) {
		this.displayName = displayName;
		this.isDynamic = isDynamic;
	}
	
	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	@Override
	public boolean isDynamic() {
		return isDynamic;
	}
}
