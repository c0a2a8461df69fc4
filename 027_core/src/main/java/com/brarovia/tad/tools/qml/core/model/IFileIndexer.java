package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.uia.AssetResolver;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * An indexer builds internal indexes of the files in a project. After indexing, the indexer creates a snapshot, an immutable view on the indexed files. When the project changes, new snapshots are created.
 */
public interface IFileIndexer {

	
	/**
	 * @return A project or <code>null</code> if this is a static indexer
	 */
	IProject getProject();
	
	/**
	 * Tells whether the given file counts as an asset for this indexer's project.
	 */
	boolean isAsset(IFile res);

	/**
	 * @return A valid snapshot or the empty snapshot. The actual snapshot might not be avilable yet (during startup)
	 */
	IIndexerSnapshot getSnapshot();



	/**
	 * Notified each time a new snapshot differs from the previous one. The differences collection
	 * holds the resources that changed between the two snapshots.
	 */
	static interface IndexerListener {

		/**
		 * A new snapshot is available and there are changes compared to the previous one
		 */
		void contentChanged(IIndexerSnapshot newSnapshot, Collection<IResource> differences, boolean resourceChanged);
	}

	/**
	 * Listeners are told about snapshots created after they are added.
	 */
	void addIndexerListener(IndexerListener fileIndexerListener);

	/**
	 * @return <code>true</code> if the listener could be removed
	 */
	boolean removeIndexerListener(IndexerListener fileIndexerListener);

	/**
	 * @return An instance that resolves text strings in the asset files to resources
	 */
	AssetResolver getAssetResolver();

}
