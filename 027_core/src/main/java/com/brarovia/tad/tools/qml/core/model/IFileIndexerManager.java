package com.brarovia.tad.tools.qml.core.model;

import java.util.Collection;

import org.eclipse.core.resources.IProject;

/**
 * One {@link IFileIndexerManager} is available for the model and other tools to grab the information.
 * Project might be added during the lifecycle.
 * 
 */
public interface IFileIndexerManager {
	
	/**
	 * Notified when an indexer is created, for example when a project is added during the
	 * lifecycle.
	 */
	static interface ChangeListener {
		
		/**
		 * Called when a new indexer has been created
		 */
		void indexerCreated(IFileIndexer indexer);
	}
	
	void addChangeListener(ChangeListener fileIndexerListener);
	
	/**
	 * @return <code>true</code> if the listener could be removed
	 */
	boolean removeChangeListener(ChangeListener fileIndexerListener);

	/**
	 * @return All known indexers
	 */
	Collection<IFileIndexer> getFileIndexers();
	
	/**
	 * Returns the indexer that belongs to the given project.
	 */
	IFileIndexer getProjectIndexer(IProject project);

	/**
	 * The static indexer is the one not tied to a project; its getProject returns null.
	 */
	IFileIndexer getStaticIndexer();
	
}
