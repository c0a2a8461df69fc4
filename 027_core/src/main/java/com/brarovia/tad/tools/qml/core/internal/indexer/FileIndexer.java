/*
 * Maintains an index of one project's tracked files and of the editor models open on them, and
 * publishes it as IndexerSnapshot objects. resourceChanged records workspace deltas in a pending
 * map keyed by file. A single-threaded scheduled task drains that map, applies each add, remove,
 * change, move or folder event, replaces the snapshot when needed and then notifies listeners.
 * Open editors feed in through updateSnapshot and modelRemoved, which work on the same maps under
 * the same lock. Where both locks are taken, indexedContentSync comes before the indexer's own
 * monitor. With a null project, the constructor scans nothing, schedules no task and registers no
 * preference listener.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.QMLProjectPreferences;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.StaticModelInfo;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * A file counts as indexed only when it lies under the top-level assets folder of this project;
 * other tracked files are only remembered in nonAssetFiles.
 */
public final class FileIndexer implements IFileIndexer, QMLProjectPreferences.ChangeListener
{
    /**
     * A null project turns this into a static indexer; isStaticIndexer and isIndexed both test it.
     */
    private final IProject                                     project;
    /**
     * Entries for tracked files under assets; the background task, updateSnapshot and modelRemoved
     * change it only while holding indexedContentSync.
     */
    private final Map<IFile, IndexedFile>                      indexedFiles        = new HashMap<IFile, IndexedFile>();
    /**
     * Open editor models; getModelForOpenedFile searches it to learn whether a file being reloaded
     * is also open.
     */
    private final Map<IQMLModelContext, IndexedModel>          indexedModels       = new HashMap<IQMLModelContext, IndexedModel>();
    /**
     * Guards the index maps and snapshot replacement across a whole batch, so a model update and a
     * background run never interleave; always taken before the indexer's own monitor.
     */
    private final Object                                       indexedContentSync  = new Object();
    /**
     * One thread, so runs of snapshotTask execute one after another and never overlap.
     */
    private final ScheduledThreadPoolExecutor                  scheduler;
    private final Runnable                                     snapshotTask;
    private final StaticModelInfo                              modelInfo;
    /**
     * Registration is deduplicated in addIndexerListener, so each listener hears an event once.
     */
    private final List<IndexerListener>                        listeners           = new ArrayList<IndexerListener>(2);
    /**
     * A set, so only the first addition of a file reports a change.
     */
    private final Set<IFile>                                   nonAssetFiles       = new HashSet<IFile>();
    /**
     * One-element array used both as the "first run finished" flag and as the monitor that
     * waitForFirstSnapshot blocks on.
     */
    private final boolean[]                                    initializationCompleted = new boolean[1];

    private final QMLProjectPreferences                        projPrefs;
    
    /**
     * Pending events, guarded by this monitor; runs swap in a fresh map instead of clearing it, so
     * resourceChanged can keep queueing while the drained batch is applied.
     */
    private Map<IResource, ChangeEvent>                        changes             = new HashMap<IResource, ChangeEvent>();
    private IndexerSnapshot                                    snapshot            = null;
    /**
     * True while snapshotTask's body runs; destroy waits for it to drop.
     */
    private boolean                                            isUpdateInProgress  = false;
    /**
     * Future of the pending run, kept so scheduleUpdate can cancel it and restart the delay.
     */
    private ScheduledFuture<?>                                 taskStatus          = null;
    private volatile boolean                                   isDestroyed         = false;
    /**
     * Set from the preference listener; forces a new snapshot on the next run even when no file
     * changed, and is reset at the end of every run.
     */
    private volatile boolean                                   whitelistingChanged = false;

    // package access
    FileIndexer(IProject project, StaticModelInfo modelInfo)
    {
        // Field initializers have already run, so scanProject can fill changes before any
        // scheduler exists; the scan only queues ADDED events and indexes nothing itself.
        this.project = project;
        if (project != null)
        {
            log("Creating indexer for the project " + project);
            // Scan the project
            try
            {
                scanProject(project);
            }
            catch (Exception e)
            {
                // Any scan failure is rethrown unchecked, so construction fails and no indexer
                // exists.
                throw QMLCorePlugin.error(e);
            }
        }
        else
        {
            log("Creating static indexer.");
        }
        this.scheduler = new ScheduledThreadPoolExecutor(1);
        this.snapshotTask = createTask();
        this.modelInfo = modelInfo;
        // The initial snapshot exists before any run; a static indexer keeps this one because
        // createNewSnapshot never replaces it.
        snapshot = new IndexerSnapshot(this);

        if (isStaticIndexer())
        {
            projPrefs = null;
        }
        else
        {
            // Delay 0 so the events queued by the scan are applied at once; getSnapshot and
            // updateSnapshot block until this first run ends.
            scheduleUpdate(0);
            // add change listener
            projPrefs = QMLCoreAPI.getQMLPreferenceManager().getPreferences(project);
            // Preference changes now reach preferenceChanged; destroy removes the listener again.
            projPrefs.addChangeListener(this);
        }
    }

    public IProject getProject()
    {
        return project;
    }

    public boolean isAsset(IFile file)
    {
        // Asset here means exactly indexed: a file of this project under its assets folder.
        return isIndexed(file);
    }

    public IndexerSnapshot getSnapshot()
    {
        // Can block the caller until the first background run has finished.
        waitForFirstSnapshot();

        return snapshot;
    }

    public void addIndexerListener(IndexerListener listener)
    {
        synchronized (listeners)
        {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public boolean removeIndexerListener(IndexerListener listener)
    {
        synchronized (listeners)
        {
            return listeners.remove(listener);
        }
    }


    private synchronized void scheduleUpdate(int delay)
    {
        // Each call cancels the pending run and starts a new delay, so a burst collapses into one
        // run: calls at 0, 400 and 900 ms with delay 1000 give one run near 1900 ms. cancel(false)
        // never interrupts a run that is already executing.
        if (!isDestroyed)
        {
            if (taskStatus != null)
            {
                // update already scheduled. Cancel it
                taskStatus.cancel(false);
                taskStatus = null;
            }
            taskStatus = scheduler.schedule(snapshotTask, delay, TimeUnit.MILLISECONDS);
        }
    }

    boolean isStaticIndexer()
    {
        return project == null ? true : false;
    }

    private Runnable createTask()
    {
        return new Runnable()
        {
            public void run()
            {
                synchronized (FileIndexer.this)
                {
                    // Cleared so a later scheduleUpdate does not try to cancel this already
                    // running future.
                    taskStatus = null;
                    if (isDestroyed)
                        return;
                    isUpdateInProgress = true;
                }

                try
                {
                    log("Starting indexer ...");
                    // The second argument tells the status whether no snapshot exists yet.
                    final IndexedFile.UpdateStatus status = new IndexedFile.UpdateStatus(FileIndexer.this, snapshot == null);
                    final long nanos = System.nanoTime();
                    Runnable notifier = null;
                    Set<IResource> changedFiles = new HashSet<IResource>();

                    synchronized (indexedContentSync)
                    {
                        final Map<IResource, ChangeEvent> currentChanges;
                        // Taken inside indexedContentSync, the same order as in modelRemoved;
                        // events queued from now on land in the fresh map for the next run.
                        synchronized (FileIndexer.this)
                        {
                            currentChanges = changes;
                            changes = new HashMap<IResource, ChangeEvent>();
                        }
                        try
                        {
                            log("Static model info created in " + ((System.nanoTime() - nanos) / 1000000) + "[ms]");
                            applyChanges(currentChanges, changedFiles, status);
                            // A whitelist change needs a new snapshot even when the batch is
                            // empty.
                            if (whitelistingChanged)
                                status.setUpdateIsNeeded();
                            if (status.isUpdateNeeded())
                                notifier = createNewSnapshot();
                        }
                        catch (Exception e)
                        {
                            // The drained batch is not re-queued, so entries applied before the
                            // failure stay applied and the rest are lost; no event is fired, but
                            // finally still runs.
                            QMLCorePlugin.warning(e);
                            return;
                        }
                    }

                    // The old snapshot's notifier and the listeners run only after
                    // indexedContentSync is released; an event goes out only if the status
                    // recorded a change.
                    if (status.isChanged())
                    {
                        if (notifier != null)
                            notifier.run();
                        fireContentChanged(snapshot, changedFiles, notifier != null);
                    }
                    log("Indexing completed in " + ((System.nanoTime() - nanos) / 1000000) + "[ms]");
                }
                finally
                {
                    whitelistingChanged = false;
                    // Set even when the run failed or returned early, so callers of getSnapshot
                    // are never left waiting for a first run.
                    synchronized (initializationCompleted)
                    {
                        initializationCompleted[0] = true;
                        initializationCompleted.notifyAll();
                    }
                    synchronized (FileIndexer.this)
                    {
                        isUpdateInProgress = false;
                        // Wakes destroy, which may be waiting on this monitor.
                        FileIndexer.this.notifyAll();
                    }
                }
            }
        };
    }

    private void applyChanges(Map<IResource, ChangeEvent> changes, Set<IResource> changedFiles, IndexedFile.UpdateStatus status) throws IOException, CoreException
    {
        // Each key holds one event after the merging in resourceChanged; HashMap gives no order
        // between keys.
        for (Map.Entry<IResource, ChangeEvent> change : changes.entrySet())
        {
            // This structure should be populated and processed
            List<ASTParserError> fileParserErrors = new ArrayList<ASTParserError>(4);

            IndexedFile file;
            ChangeEvent changeEvent = change.getValue();
            switch (changeEvent.getType())
            {
                case ADDED:
                    IFile fileLoc = (IFile) change.getKey();
                    // Placement decides the kind of entry: under assets the file is parsed,
                    // elsewhere it is only recorded.
                    if (isIndexed(fileLoc))
                    {
                        addNewFile(fileLoc, changedFiles, fileParserErrors, status);
                    }
                    else
                    {
                        addNonAssetFile(fileLoc, changedFiles, status);
                    }
                    break;
                case REMOVED:
                    fileLoc = (IFile) change.getKey();
                    changedFiles.add(fileLoc);
                    // Removing a file that was never indexed is harmless: remove returns null, yet
                    // the file is still reported as changed.
                    file = indexedFiles.remove(fileLoc);
                    if (file != null)
                    {
                        file.delete(status);
                        if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED)
                            QMLCorePlugin.note("File removed from" + toString() + ":" + file);
                    }
                    nonAssetFiles.remove(fileLoc);
                    break;
                case CHANGED:
                    fileLoc = (IFile) change.getKey();
                    changedFiles.add(fileLoc);
                    file = indexedFiles.get(fileLoc);
                    if (file != null)
                    {
                        // While a file that an open model also shows is reloaded, the status is
                        // blocked; unblock is called in either case.
                        if (getModelForOpenedFile(fileLoc) != null)
                            status.block();

                        file.reload(status, fileParserErrors);
                        if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED)
                            QMLCorePlugin.note("File changed in " + toString() + ":" + file.dump());

                        status.unblock();
                    }
                    break;
                case MOVED:
                    // A move is stored under its source, so the map key is the old location and
                    // only the new one is reported as changed.
                    MoveEvent moveChange = (MoveEvent) changeEvent;
                    IFile oldFilePos = moveChange.getFrom();
                    IFile newFilePos = moveChange.getTo();
                    changedFiles.add(newFilePos);
                    nonAssetFiles.remove(oldFilePos);
                    file = indexedFiles.remove(oldFilePos);
                    if (file != null)
                    {
                        if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED)
                            QMLCorePlugin.note("File moved from " + oldFilePos + " to " + newFilePos);
                        // If the target is still under assets the existing entry is moved and
                        // re-keyed; if it left assets, the removal alone needs a new snapshot.
                        if (isIndexed(newFilePos))
                        {
                            file.move(newFilePos, status);
                            indexedFiles.put(newFilePos, file);
                        }
                        else
                        {
                            //The old item is removed from the indexed files
                            status.setUpdateIsNeeded();
                        }
                    }
                    // The target is then classified as an ADDED file would be. Example:
                    // assets/a.qml moved to src/a.qml leaves indexedFiles, marks an update as
                    // needed and lands in nonAssetFiles.
                    if (isIndexed(newFilePos))
                    {
                        addNewFile(newFilePos, changedFiles, fileParserErrors, status);
                    }
                    else
                    {
                        addNonAssetFile(newFilePos, changedFiles, status);
                    }
                    break;
                case FOLDER_CHANGED:
                    // Folder events carry only the folder; nothing under it is rescanned, the
                    // snapshot is just rebuilt.
                    changedFiles.add(change.getKey());
                    status.setUpdateIsNeeded();
                    break;
            }
        }
    }

    private void addNonAssetFile(IFile file, Set<IResource> changedFiles, IndexedFile.UpdateStatus status)
    {
        // Only the first addition counts; it marks the status as changed but not as needing an
        // update, so listeners are told without a new snapshot being built for it.
        if (nonAssetFiles.add(file))
        {
            changedFiles.add(file);
            status.setIsChanged();
        }
    }

    private void addNewFile(IFile fileLoc, Set<IResource> changedFiles, List<ASTParserError> fileParserErrors, IndexedFile.UpdateStatus status) throws IOException, CoreException
    {
        // Reported as changed even when create returns null and no entry is made.
        changedFiles.add(fileLoc);
        IndexedFile file = IndexedFile.create(this, fileLoc);
        if (file != null)
        {
            if (getModelForOpenedFile(fileLoc) != null)
                status.block();

            // The entry is stored only after reload returns; if reload throws, the exception
            // leaves applyChanges and ends the batch without storing the file.
            status.setUpdateIsNeeded();
            file.reload(status, fileParserErrors);
            indexedFiles.put(fileLoc, file);
            if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED)
                QMLCorePlugin.note("File added to " + toString() + ":" + file.dump());

            status.unblock();
        }
    }

    private IQMLModelContext getModelForOpenedFile(IFile file)
    {
        // Linear search comparing each model's workspace file; null when no open model shows the
        // file.
        for (IQMLModelContext mc : indexedModels.keySet())
        {
            if (file.equals(mc.getInputFile().getWorkspaceFile()))
                return mc;
        }
        return null;
    }

    public synchronized void destroy()
    {
        log("Stopping indexer for " + project);
        if (projPrefs != null)
            projPrefs.removeChangeListener(this);
        // Drops queued runs and interrupts a running one; done before the state check, so it
        // happens on a second call too.
        scheduler.shutdownNow();
        if (!isDestroyed)
        {
            isDestroyed = true;
            // wait releases this monitor so the running task can reach its finally block and
            // notifyAll; it waits once, and an interrupt ends the wait silently.
            if (isUpdateInProgress)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        else
        {
            // A second destroy is an error.
            throw QMLCorePlugin.error("Indexer is already stopped");
        }
    }

    public AssetResolver getAssetResolver()
    {
        try
        {
            // A static indexer has no resolver; a CoreException from the lookup is rethrown
            // unchecked.
            return project != null ? UIAdaptability.get(project) : null;
        }
        catch (CoreException e)
        {
            throw QMLCorePlugin.error(e);
        }
    }

    private void scanProject(final IProject project) throws CoreException
    {
        project.accept(new IResourceVisitor()
            {
                // Returning true for every resource descends through the whole tree; only files
                // that FileIndexerUtil.isTrackedFile accepts are queued, as ADDED.
                public boolean visit(IResource resource) throws CoreException
                {
                    switch (resource.getType())
                    {
                        case IResource.FOLDER:
                            return true;
                        case IResource.FILE:
                            IFile file = (IFile) resource;
                            if (FileIndexerUtil.isTrackedFile(file))
                            {
                                changes.put(file, ChangeEvent._ADDED);
                            }
                            break;
                    }
                    return true;
                }
            }, IResource.DEPTH_INFINITE, 0);
    }

    synchronized void resourceChanged(IResourceDelta delta)
    {
        // Size taken first, to tell below whether this delta added a new key.
        int changeNum = changes.size();
        IResource resource = delta.getResource();
        int type = delta.getKind();
        switch (resource.getType())
        {
            case IResource.FILE:
                if (type == IResourceDelta.CHANGED)
                {
                    int flags = delta.getFlags();
                    // A CHANGED file delta without the CONTENT flag, such as a marker-only change,
                    // is ignored.
                    if ((flags & IResourceDelta.CONTENT) == 0)
                        break;
                }
                IFile file = (IFile) resource;
                if (FileIndexerUtil.isTrackedFile(file))
                {
                    ChangeEvent newChange = ChangeEvent.valueOf(file, delta);
                    // A move is keyed by its source file. The removal half of a move (MOVED_TO)
                    // and the addition half (MOVED_FROM) therefore land on the same key, and the
                    // second replaces the first.
                    file = newChange.getFile(file);
                    ChangeEvent oldChange = changes.get(file);
                    if (oldChange == null)
                    {
                        // Merge example: a queued ADDED followed by CHANGED stays ADDED; a queued
                        // CHANGED followed by REMOVED becomes REMOVED.
                        changes.put(file, newChange);
                    }
                    else if (newChange.getType() != ChangeEvent.Type.CHANGED)
                    {
                        // A later event replaces the queued one, except that a later CHANGED is
                        // dropped. Because the count does not grow, a merge alone does not
                        // reschedule.
                        changes.put(file, newChange);
                    }
                }
                break;
            case IResource.FOLDER:
                switch (type)
                {
                    case IResourceDelta.ADDED:
                    case IResourceDelta.REMOVED:
                        // Only folder additions and removals are queued; repeated events for the
                        // same folder share one key.
                        changes.put(resource, ChangeEvent._FOLDER_CHANGED);
                }
                break;
        }
        // Only a new key reschedules, pushing the run to one second after the latest new key.
        if (changes.size() != changeNum)
        {
            // Schedule an update after 1 second
            scheduleUpdate(1000);
        }
    }

    StaticModelInfo getStaticModelInfo()
    {
        return modelInfo;
    }

    void visitFiles(FileVisitor visitor)
    {
        // Open models are offered to the visitor before indexed files; the walk stops at the first
        // accept that returns true.
        for (IndexedModel iModel : indexedModels.values())
        {
            if (iModel.accept(visitor))
                return;
        }

        for (IndexedFile iFile : indexedFiles.values())
        {
            if (iFile.accept(visitor))
                return;
        }
    }
    
    Set<String> getWhitelistedSymbols()
    {
        // Null for a static indexer, which has no preferences.
        return projPrefs != null ? projPrefs.getWhitelistedSymbols() : null;
    }

    private Runnable createNewSnapshot()
    {
        Runnable notifier = null;
        // A static indexer keeps its first snapshot; otherwise the old snapshot's notifier is
        // handed back so the caller can run it after releasing indexedContentSync.
        if (!isStaticIndexer())
        {
            IndexerSnapshot oldSnapshot = snapshot;
            snapshot = new IndexerSnapshot(this);
            if (oldSnapshot != null)
                notifier = oldSnapshot.setIsNotActual();
        }
        return notifier;
    }

    private void fireContentChanged(IndexerSnapshot currentSnapshot, Collection<IResource> changes, boolean isNewSnapshot)
    {
        log("Firing content change event");
        // Listeners are called in registration order on the calling thread.
        for (IndexerListener listener : listeners)
            listener.contentChanged(currentSnapshot, changes, isNewSnapshot);
    }

    private void waitForFirstSnapshot()
    {
        // Static indexers never run the task, so they must not wait.
        if (!isStaticIndexer())
        {
            long time = System.nanoTime();
            try
            {
                synchronized (initializationCompleted)
                {
                    // Loops so a spurious wakeup cannot end the wait early; an interrupt logs a
                    // warning and returns before the first run has finished.
                    while (!initializationCompleted[0])
                    {
                        log("Waiting for initial snapshot to be created ...");
                        initializationCompleted.wait();
                    }
                    time = (System.nanoTime() - time) / 1000000;
                    log("Initial snapshot available in " + time + "[ms]");
                }
            }
            catch (InterruptedException e)
            {
                QMLCorePlugin.warning(e);
            }
        }
    }

    public IndexerSnapshot updateSnapshot(IQMLModelContext qmlModel)
    {
        log("Model changed: " + qmlModel);

        if (isStaticIndexer())
        {
            // Static indexers ignore models and return their fixed snapshot.
            return snapshot;
        }

        waitForFirstSnapshot();
        qmlModel.assertReadAccess();

        Runnable notifier = null;
        final IndexedFile.UpdateStatus us = new IndexedFile.UpdateStatus(this, false);
        IFile file = qmlModel.getInputFile().getWorkspaceFile();
        synchronized (indexedContentSync)
        {
            IndexedModel im = indexedModels.get(qmlModel);
            if (im == null)
            {
                // A model is tracked only when its file lies under assets; otherwise it is left
                // out.
                if (isIndexed(file))
                {
                    IndexedFile ifi = indexedFiles.get(file);
                    // When the file is already indexed as a component, the model is built on that
                    // entry.
                    if (ifi == null || ifi.getType() != IndexedFile.Type.COMPONENT)
                    {
                        im = new IndexedModel(this, file, qmlModel, us);
                    }
                    else
                    {
                        im = new IndexedModel(this, file, qmlModel, (IndexedFileComponent) ifi, us);
                    }
                    indexedModels.put(qmlModel, im);
                }
            }
            else if (isIndexed(file))
            {
                // A known model is refreshed from its compilation unit and text, and its location
                // is updated in case the file moved.
                im.getQMLDescriptor().update(qmlModel.getCompilationUnit(), FileIndexerUtil.getTextNoReadAccess(qmlModel), us);
                im.updateLocation(file, us);
            }
            else
            {
                // A known model whose file has left assets is dropped.
                indexedModels.remove(qmlModel);
            }
            if (us.isUpdateNeeded())
            {
                notifier = createNewSnapshot();
            }
            log("Snapshot updated: " + snapshot);
        }

        if (us.isChanged())
        {
            if (notifier != null)
                notifier.run();
            // The event names only the model's own file.
            fireContentChanged(snapshot, TypeUtil.immutableList(file), notifier != null);
        }

        return snapshot;
    }

    public void modelRemoved(IQMLModelContext qmlModel)
    {
        log("Removing model " + qmlModel);
        // After destroy, closing a model changes nothing.
        if (!isDestroyed)
        {
            Runnable notifier = null;
            Set<IResource> changedFiles = new HashSet<IResource>();
            synchronized (indexedContentSync)
            {
                IndexedModel im = indexedModels.remove(qmlModel);
                // A model that was never tracked needs no work.
                if (im == null)
                    return;
                
                final Map<IResource, ChangeEvent> pendingChanges;
                // Pending disk events are applied here on the caller's thread, with a status whose
                // result is discarded, so the check below sees the current disk state; the
                // scheduled run later finds only what arrives afterwards.
                synchronized (this)
                {
                    pendingChanges = changes;
                    changes = new HashMap<IResource, ChangeEvent>();
                }
                try
                {
                    applyChanges(pendingChanges, changedFiles, new IndexedFile.UpdateStatus(this));
                }
                catch (Exception e)
                {
                    QMLCorePlugin.warning(e);
                }
                
                if (im != null)
                {
                    IFile file = im.getFile();
                    if (file != null)
                    {
                        IndexedFile indexed = indexedFiles.get(file);
                        IndexedFileComponent ifi = indexed instanceof IndexedFileComponent ? (IndexedFileComponent) indexed : null;
                        // If the closed model's text equals the indexed file's and no pending
                        // change was applied, the snapshot is still valid, so no new snapshot is
                        // made and no event is fired.
                        if (ifi != null && changedFiles.isEmpty() && ifi.getQMLDescriptor().isSameText(FileIndexerUtil.getTextNoReadAccess(qmlModel)))
                            return;
                    }
                    // Otherwise a new snapshot is always made for the closed model.
                    notifier = createNewSnapshot();
                }
            }

            if (notifier != null)
                notifier.run();
            // Once this point is reached the event is fired unconditionally, unlike in the
            // background task.
            fireContentChanged(snapshot, changedFiles, notifier != null);
        }
    }

    @Override
    public String toString()
    {
        // Used in log lines to tell indexers apart.
        return isStaticIndexer() ? "StaticIndexer" : "FileIndexer[" + project + "]";
    }

    // *******************************************************
    // internal test hooks
    // *******************************************************

    public static FileIndexer internalTestHookGetTestStaticIndexer(StaticModelInfo staticModelInfo)
    {
        // Builds an indexer with no project: no scan, no task, no preference listener.
        return new FileIndexer(null, staticModelInfo);
    }

    public static FileIndexer internalTestHookGetTestIndexer(IProject project, StaticModelInfo staticModelInfo)
    {
        return new FileIndexer(project, staticModelInfo);
    }

    public static void internalTestHookDestroyIndexer(FileIndexer indexer)
    {
        // Same as destroy, so it throws when called twice.
        indexer.destroy();
    }

    public boolean isIndexed(IFile file)
    {
        if (file == null)
            return false;
        
        IProject proj = file.getProject();
        // Files of other projects are rejected, and so is every file when the project is null.
        if (proj == null || !proj.equals(project))
            return false;
        
        IPath relPath = file.getProjectRelativePath();
        // Example: assets/qml/main.qml is indexed; src/assets/main.qml is not, since only the
        // first segment is checked.
        if (relPath != null && relPath.segmentCount()>=1 && "assets".equals(relPath.segment(0)))
            return true;
        
        return false;
    }   

    static void log(String msg)
    {
         // Logging is off unless the indexer log option is enabled.
         if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED)
             QMLCorePlugin.note(msg);
    }
    
    // *******************************************************
    // whitelisting preferences listener
    // *******************************************************
    @Override
    public void preferenceChanged()
    {
        // The flag is set before scheduling so the immediate run sees it.
        whitelistingChanged = true;
        scheduleUpdate(0);
    }
    
    
    // *******************************************************
    // Embedded types
    // *******************************************************
    
    static class ChangeEvent
    {
        enum Type
        {
            ADDED, REMOVED, CHANGED, MOVED, FOLDER_CHANGED
        }

        /**
         * These kinds carry no file, so one shared instance per kind is stored under every key
         * that needs it.
         */
        private static final ChangeEvent _ADDED          = new ChangeEvent(Type.ADDED);
        private static final ChangeEvent _REMOVED        = new ChangeEvent(Type.REMOVED);
        private static final ChangeEvent _CHANGED        = new ChangeEvent(Type.CHANGED);
        private static final ChangeEvent _FOLDER_CHANGED = new ChangeEvent(Type.FOLDER_CHANGED);

        private Type                     type;

        ChangeEvent(Type type)
        {
            this.type = type;
        }

        final Type getType()
        {
            return type;
        }

        IFile getFile(IFile file)
        {
            // Plain events are keyed by the delta's own file; MoveEvent keys by its source
            // instead.
            return file;
        }

        void update(ChangeEvent newChange)
        {
            if (newChange.type == Type.REMOVED)
                this.type = Type.REMOVED;
        }

        static ChangeEvent valueOf(IFile file, IResourceDelta delta)
        {
            switch (delta.getKind())
            {
                case IResourceDelta.ADDED:
                    // An addition that is the target half of a move becomes a move from the
                    // recorded old path to this file.
                    if ((delta.getFlags() & IResourceDelta.MOVED_FROM) != 0)
                        return new MoveEvent(file.getWorkspace().getRoot().getFile(delta.getMovedFromPath()), file);
                    return _ADDED;
                case IResourceDelta.REMOVED:
                    // A removal that is the source half of a move becomes a move from this file to
                    // the new path; both halves carry the same source and so share one key.
                    if ((delta.getFlags() & IResourceDelta.MOVED_TO) != 0)
                        return new MoveEvent(file, file.getWorkspace().getRoot().getFile(delta.getMovedToPath()));
                    return _REMOVED;
                case IResourceDelta.CHANGED:
                // A replaced file is treated like a content change.
                case IResourceDelta.REPLACED:
                    return _CHANGED;
                default:
                    // Any other delta kind is rejected with an unchecked error.
                    throw QMLCorePlugin.error("Unknown delta kind: " + delta.getKind());
            }
        }
    }

    /**
     * Carries both ends of a move; its type is always MOVED.
     */
    static final class MoveEvent extends ChangeEvent
    {
        private IFile from;
        private IFile to;

        MoveEvent(IFile from, IFile to)
        {
            super(Type.MOVED);
            this.from = from;
            this.to = to;
        }

        @Override
        IFile getFile(IFile file)
        {
            // Ignores the argument, so both halves of a move are queued under the source file.
            return from;
        }

        IFile getFrom()
        {
            return from;
        }

        IFile getTo()
        {
            return to;
        }
    }
}
