package com.brarovia.tad.tools.qml.core.uia;

import org.eclipse.core.resources.IProject;

/**
 * A Listener for changes to the Asset Resolver
 *
 */
public interface AssetResolverListener {

	/**
	 * called when one or more selectors are added to an AssetResolver instance
	 * for a given IProject
	 *
	 * @param changedProject
	 * @param newSelectors
	 */
	public void selectorsAdded(IProject changedProject,
			Selector... newSelectors);

	/**
	 * called when one or more selectors are removed from an AssetResolver
	 * instance for a given IProject
	 *
	 * @param changedProject
	 * @param removedSelectors
	 */
	public void selectorsRemoved(IProject changedProject,
			Selector... removedSelectors);

	/**
	 * called when one or more selectors have had their scores changed
	 *
	 * @param changedProject
	 * @param oldSelectors
	 */
	public void selectorsChanged(IProject changedProject,
			Selector... oldSelectors);

}
