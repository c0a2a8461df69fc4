package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * An immutable view of what one indexer found at a point in time.
 */
public interface IIndexerSnapshot {
	
	/**
	 * The indexer that produced this snapshot.
	 */
	IFileIndexer getFileIndexer();

	/**
	 * @return <code>true</code> if the snapshot is up to date, <code>false</code> if the snapshot is outdated
	 */
	boolean isActual();

	
	/**
	 * @return All the qml files that an indexer collected
	 */
	Set<IFile> getQMLFiles();

	/**
	 * @return A set of resolved resources that are valid image files
	 */
	Set<IFile> getImageFiles();

	/**
	 * Semantic annotations per indexed file.
	 */
	Map<IFile, List<ISemanticAnnotation>> getAnnotations();
	

}
