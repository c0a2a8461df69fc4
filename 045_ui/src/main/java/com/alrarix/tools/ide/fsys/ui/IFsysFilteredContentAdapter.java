package com.alrarix.tools.ide.fsys.ui;

/**
 * Content of a target that replaces the plain folder tree below it (e.g. shortcut folders).
 * Providers, registered on the filteredContentAdapters extension point, offer one for a target.
 */
public interface IFsysFilteredContentAdapter {

	boolean hasChildren(Object element);

	/**
	 * The view asks this only about the target; what it returns is then shown through each
	 * element's own view adapter.
	 */
	Object[] getChildren(Object element);

	Object getParent(Object element);

	/** Offers a filtered content adapter for a target. */
	public abstract static class Provider {

		/** @return the adapter for the target, or null when the provider has none for it */
		public abstract IFsysFilteredContentAdapter getAdapter(FsysWTargetResource target);
	}
}
