package com.brarovia.tad.tools.qml.core.internal.util;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A tree viewer that calls {@link #clearCache()} before each new input and each refresh, so caches
 * kept beside the tree (such as a filter's) never outlive the content they were made from.
 */
public class ClearCacheTreeViewer extends TreeViewer {

	public ClearCacheTreeViewer(Composite parent, int style) {
		super(parent, style);
	}

	/** Drops what is cached about the tree's content; nothing by default. */
	protected void clearCache() {
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		// The cache is cleared before super because the tree is rebuilt inside that call. A filter
		// asked during the rebuild must not answer from the old input.
		clearCache();
		super.inputChanged(input, oldInput);
	}

	@Override
	protected void internalRefresh(Object element, boolean updateLabels) {
		// Same order for the same reason: clear first, then rebuild.
		clearCache();
		super.internalRefresh(element, updateLabels);
	}
}
