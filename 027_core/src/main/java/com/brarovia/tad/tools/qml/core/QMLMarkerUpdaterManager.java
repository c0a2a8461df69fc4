/*
 * Process-wide singleton that keeps one QMLMarkerUpdater per file indexer. start wraps the
 * indexers that already exist and listens for new ones. stop detaches the listener, stops every
 * updater and forgets them. Calls must alternate: calling start or stop twice in a row throws.
 */
package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IFileIndexerManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class QMLMarkerUpdaterManager {

    private static final QMLMarkerUpdaterManager INSTANCE = new QMLMarkerUpdaterManager();

    private Set<QMLMarkerUpdater> markerUpdaters = new HashSet<QMLMarkerUpdater>();

    private IFileIndexerManager indexerManager;

    private boolean isStarted = false;

    public static QMLMarkerUpdaterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds an updater for each indexer the manager creates while this listener is registered.
     */
    private IFileIndexerManager.ChangeListener indexerManagerListener = new IFileIndexerManager.ChangeListener() {

        public void indexerCreated(IFileIndexer indexer) {
            markerUpdaters.add(new QMLMarkerUpdater(indexer));
        }
    };

    public synchronized void start() {
        if (!isStarted) {
            QMLMarkerUpdater.log("Starting QMLMarkerUpdaterManager...");
            // The indexer manager is kept so stop can remove the listener from the same instance.
            indexerManager = QMLCoreAPI.getFileIndexerManager();
            Collection<IFileIndexer> indexers = indexerManager.getFileIndexers();

            for (IFileIndexer indexer : indexers) {
                markerUpdaters.add(new QMLMarkerUpdater(indexer));
            }

            indexerManager.addChangeListener(indexerManagerListener);
            isStarted = true;
            QMLMarkerUpdater.log("QMLMarkerUpdaterManager is started.");

        } else {
            throw QMLCorePlugin.error("QMLMarkerUpdaterManager is already started.");
        }
    }

    public synchronized void stop() {
        if (isStarted) {
            indexerManager.removeChangeListener(indexerManagerListener);

            // Each updater's stop blocks until its job has ended, so this loop returns only after
            // every marker job has stopped, barring an interrupt.
            for (QMLMarkerUpdater updater : markerUpdaters) {
                updater.stop();
            }

            markerUpdaters.clear();
            isStarted = false;
            QMLMarkerUpdater.log("QMLMarkerUpdaterManager is stopped.");

        } else {
            throw QMLCorePlugin.error("QMLMarkerUpdaterManager is already stopped.");
        }
    }
}
