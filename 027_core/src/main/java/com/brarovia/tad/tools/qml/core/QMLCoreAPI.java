package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerManager;
import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.model.IFileIndexerManager;

/**
 * Static access point to the core singletons; holds no state itself.
 */
public final class QMLCoreAPI {

	/**
	 * Creates an instance of the API class.
	 */
	private QMLCoreAPI() {
		// prevents instantiation
	}

	/**
	 * Get QML file indexer manager.
	 * 
	 * @return
	 */
	public static IFileIndexerManager getFileIndexerManager() {
		// Each getter returns the shared instance, so callers all see the same object.
		return FileIndexerManager.getInstance();
	}

	/**
	 * Get QML markers updater manager.
	 * 
	 * @return
	 */
	public static QMLMarkerUpdaterManager getMarkerUpdaterManager() {
		return QMLMarkerUpdaterManager.getInstance();
	}

	/**
	 * Get QML preferences manager.
	 * 
	 * @return
	 */
	public static QMLPreferenceManager getQMLPreferenceManager() {
		return QMLPreferenceManager.getInstance();
	}

	/**
	 * Get QML document provider.
	 * 
	 * @return
	 */
	public static IQMLDocumentProvider getQMLDocumentProvider() {
		return QMLDocumentProvider.getInstance();
	}
}
