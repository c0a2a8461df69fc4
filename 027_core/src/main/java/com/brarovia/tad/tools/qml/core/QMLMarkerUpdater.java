/*
 * Keeps the problem markers of one indexer's project in step with QML parser errors and semantic
 * annotations. The constructor registers an indexer listener and starts a system job. Each
 * notification is queued as an IndexerData, and a new snapshot drops entries still waiting. The
 * job takes entries one at a time. For each dirty component file it refreshes the model context,
 * merges model and snapshot annotations and rewrites markers. It then applies the remaining
 * snapshot annotations and clears or flags changed files still left over. Marker rewriting
 * compares wanted markers against existing ones through MarkerDesc equality, so unchanged markers
 * stay untouched. stop detaches the listener and ends the job.
 */
package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.validation.SemanticAnnotation;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IIndexerSnapshot;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public final class QMLMarkerUpdater {

    private final IFileIndexer indexer;

    private SnapshotProcessJob snapshotProcessor = null;

    /**
     * Scratch results written inside the read-access runnable and read right after it on the job
     * thread; they only ever hold the values of the file processed last.
     */
    private List<ASTParserError> parserErrors;

    private List<ISemanticAnnotation> annotations;

    /**
     * Runs on the thread the indexer notifies from; it only logs and hands the data to the job,
     * whose add method synchronizes the hand-off.
     */
    private IFileIndexer.IndexerListener indexerListener = new IFileIndexer.IndexerListener() {

        public void contentChanged(IIndexerSnapshot currentSnapshot, Collection<IResource> changedFiles,
                boolean isNewSnapshot) {
            log("Content is changed, project: " + indexer.getProject() + ", is new:" + isNewSnapshot
                    + ", changed files:" + changedFiles);
            snapshotProcessor.add(new IndexerData(currentSnapshot, changedFiles, isNewSnapshot));
        }
    };

    /**
     * Registers for indexer notifications, then creates the processing job, marks it as a system
     * job and schedules it.
     */
    public QMLMarkerUpdater(IFileIndexer indexer) {
        this.indexer = indexer;
        indexer.addIndexerListener(indexerListener);
        snapshotProcessor = new SnapshotProcessJob();
        snapshotProcessor.setSystem(true);
        snapshotProcessor.schedule();
    }

    /**
     * Detaches the listener so nothing new is queued, then flags the job and blocks until its run
     * method returns; an entry being processed at that moment is finished first, because the flag
     * is only checked between entries. An interrupt during join is logged and stop returns without
     * waiting further.
     */
    public synchronized void stop() {
        indexer.removeIndexerListener(indexerListener);
        snapshotProcessor.stop();
        try {
            snapshotProcessor.join();
        } catch (InterruptedException e) {
            QMLCorePlugin.error(e);
        }
    }

    /**
     * One indexer notification as queued for the job; the fields are set once in the constructor.
     */
    private static class IndexerData {

        private IIndexerSnapshot snapshot;

        private Collection<IResource> changedFiles;

        private boolean newSnapshot;

        public IndexerData(IIndexerSnapshot snapshot, Collection<IResource> changedFiles, boolean newSnapshot) {
            this.snapshot = snapshot;
            this.changedFiles = changedFiles;
            this.newSnapshot = newSnapshot;
        }

        /**
         * A new snapshot makes every QML file of the snapshot dirty, otherwise only the files the
         * notification named; e.g. a new snapshot with 3 files and changed files {a} yields all 3
         * files.
         */
        public Collection<? extends IResource> getDirtyFiles() {
            if (newSnapshot) {
                return snapshot.getQMLFiles();
            }
            return changedFiles;
        }

        /**
         * Always built from changedFiles, also for a new snapshot; the copy lets the job remove
         * handled files without touching the collection passed in by the indexer.
         */
        public Set<IResource> cloneChangedFiles() {
            return new HashSet<IResource>(changedFiles);
        }

        public IIndexerSnapshot getSnapshot() {
            return snapshot;
        }

        public boolean isNewSnapshot() {
            return newSnapshot;
        }
    }

    /**
     * Single worker that drains the queue; the queue and the stop flag are only touched while
     * holding this job's monitor.
     */
    private final class SnapshotProcessJob extends Job {

        private Queue<IndexerData> indexerDatas;

        private boolean stop = false;

        public SnapshotProcessJob() {
            super("QMLMarkerUpdater");
            indexerDatas = new LinkedList<IndexerData>();
        }

        /**
         * A new snapshot makes all its files dirty, so entries still queued are dropped before it
         * is appended; notifyAll wakes the job if it waits on an empty queue.
         */
        public synchronized void add(IndexerData data) {
            if (data.isNewSnapshot()) {
                indexerDatas.clear();
            }

            indexerDatas.add(data);
            notifyAll();
        }

        /**
         * Sets the flag under the lock and wakes a waiting job, so the loop sees the flag without
         * needing another notification.
         */
        public synchronized void stop() {
            stop = true;
            notifyAll();
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Holds the entry taken under the lock so it can be processed after the lock is
            // released.
            final IndexerData[] indexerData = new IndexerData[1];

            // The lock is held only to poll or wait, so processing runs outside it and add and
            // stop from other threads are not held up by marker work.
            while (true) {
                synchronized (this) {
                    if (stop) {
                        break;
                    }

                    indexerData[0] = indexerDatas.poll();

                    // Empty queue: waits until add or stop notifies, then polls once more; after a
                    // stop the poll can yield null, and the next iteration sees the flag and
                    // leaves the loop.
                    if (indexerData[0] == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }

                        indexerData[0] = indexerDatas.poll();
                    }
                }

                if (indexerData[0] != null) {
                    processIndexerData(indexerData[0]);
                }
            }

            log("QMLMarkerUpdater is stopped:" + indexer.getProject());
            return Status.OK_STATUS;
        }

        /**
         * Three passes: dirty component files through their model contexts, then snapshot
         * annotations the first pass did not consume, then changed files still untouched.
         * needsUpdate starts as the changed files and loses each file that got markers, so the
         * last pass only sees files neither earlier pass wrote.
         */
        private void processIndexerData(IndexerData indexerData) {
            Collection<? extends IResource> resources = indexerData.getDirtyFiles();
            log("Processing indexer data, project:" + indexer.getProject() + ", files: " + resources);
            final Set<IResource> needsUpdate = indexerData.cloneChangedFiles();
            // A copy, so removing entries as files are handled leaves the snapshot's map as it is;
            // what remains after the first loop feeds the second.
            final Map<IFile, List<ISemanticAnnotation>> indexerAnnotations = new HashMap<IFile, List<ISemanticAnnotation>>(
                    indexerData.getSnapshot().getAnnotations());

            for (final IResource resource : resources) {
                if (resource.getType() != IResource.FILE) {
                    continue;
                }

                final IFile file = (IFile) resource;

                // Skips non-component files, missing files and files the indexer does not count as
                // assets; such files can still get markers in the later passes.
                if (!FileIndexerUtil.isQMLComponentFile(file) || !file.exists() || !indexer.isAsset(file)) {
                    continue;
                }

                IQMLDocumentProvider provider = QMLCoreAPI.getQMLDocumentProvider();

                try {
                    // Each connect is matched by the disconnect in finally, also on the continue
                    // taken when the context is null.
                    provider.connect(file);
                    final IQMLModelContext context = provider.getQMLModelContext(file);

                    if (context == null) {
                        continue;
                    }

                    // Brings the model context up to date with the indexer before its error and
                    // annotation lists are read.
                    context.updateFromIndexer();

                    context.readInSyncAccess(new Runnable() {
                        public void run() {
                            parserErrors = context.getParserErrorList();
                            annotations = context.getSemanticAnnotationList();

                            // remove marks this file's snapshot annotations as used, so the second
                            // pass does not apply them again.
                            List<ISemanticAnnotation> indexerFileAnnotations = indexerAnnotations.remove(file);

                            if (indexerFileAnnotations != null && !indexerFileAnnotations.isEmpty()) {
                                // With no model annotations the snapshot list is used as is;
                                // otherwise a copy of the model list gets each snapshot annotation
                                // it does not already contain (by equals), leaving the context's
                                // own list unmodified. Example: model [A, B] and snapshot [B, C]
                                // give [A, B, C].
                                if (annotations == null || annotations.isEmpty()) {
                                    annotations = indexerFileAnnotations;

                                } else {
                                    annotations = new ArrayList<ISemanticAnnotation>(annotations);

                                    for (ISemanticAnnotation ann : indexerFileAnnotations) {
                                        if (!annotations.contains(ann)) {
                                            annotations.add(ann);
                                        }
                                    }
                                }
                            }
                        }
                    });

                    // The document is needed to turn parser error offsets into line and column.
                    IDocument document = provider.getDocument(file);
                    updateMarkers(file, document, parserErrors, annotations);

                    needsUpdate.remove(file);

                } catch (CoreException e) {
                    // Rethrown through QMLCorePlugin.error, so the remaining files of this entry
                    // are not processed.
                    throw QMLCorePlugin.error(e);

                } finally {
                    provider.disconnect(file);
                }
            }

            // Snapshot annotations of files the first pass did not handle; with no document and no
            // parser errors only these annotations become markers.
            for (Map.Entry<IFile, List<ISemanticAnnotation>> entry : indexerAnnotations.entrySet()) {
                IFile file = entry.getKey();
                updateMarkers(file, null, null, entry.getValue());
                needsUpdate.remove(file);
            }

            // Changed files that got no markers in either pass: each one that exists gets either
            // the warning below or, with a null list, has all its problem markers removed.
            for (IResource resource : needsUpdate) {
                if (resource.getType() != IResource.FILE) {
                    continue;
                }

                IFile file = (IFile) resource;

                if (file.exists()) {
                    List<ISemanticAnnotation> anList = null;

                    if (!indexer.isAsset(file) && !isProjectFile(file)) {
                        // Assets may not be supported outside of the 'assets'
                        // folder, please check the assets section in
                        // bar-descriptor.xml file.
                        ISemanticAnnotation sa = new SemanticAnnotation(ISemanticAnnotation.Kind.WARNING, 1, 1, 1, 1,
                                "Assets may not be supported outside of the 'assets' folder, please check the assets section in bar-descriptor.xml file.",
                                null, 0);
                        anList = TypeUtil.immutableList(sa);
                    }

                    updateMarkers(file, null, null, anList);
                }
            }
        }
    }

    /**
     * True only for a file named splash.png or icon.png whose project-relative path has one
     * segment; e.g. icon.png in the project root gives true, images/icon.png gives false.
     */
    private static boolean isProjectFile(IFile file) {
        String name = file.getName();

        if (!"splash.png".equals(name) && !"icon.png".equals(name)) {
            return false;
        }

        IPath path = file.getProjectRelativePath();
        return path != null && path.segmentCount() == 1;
    }

    /**
     * Existing problem markers of the file go into a set; each wanted marker is removed from the
     * set if an equal one exists and created otherwise; markers left in the set are deleted. The
     * work runs inside a WorkspaceModifyOperation, so the changes form one workspace modification.
     * A null list adds nothing, so with both lists null every problem marker of the file is
     * removed. document must be non-null whenever parserErrors is non-null.
     */
    private void updateMarkers(final IFile file, final IDocument document, final List<ASTParserError> parserErrors,
            final List<ISemanticAnnotation> semanticAnnotations) {
        try {
            new WorkspaceModifyOperation() {
                @Override
                protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException,
                        InterruptedException {
                    // The file may have been deleted since it was queued; nothing is done then.
                    if (!file.exists()) {
                        return;
                    }

                    Set<MarkerDesc> existingMarkerSet = new HashSet<MarkerDesc>();

                    // Includes subtypes of the problem marker type, at any depth.
                    for (IMarker marker : file.findMarkers("com.brarovia.tad.tools.qml.core.qml_problem", true,
                            IResource.DEPTH_INFINITE)) {
                        existingMarkerSet.add(new MarkerDesc(marker));
                    }

                    if (parserErrors != null) {
                        for (ASTParserError error : parserErrors) {
                            MarkerDesc marker = new MarkerDesc(document, error);

                            // A match stays untouched and leaves the deletion set. Duplicates:
                            // with two identical errors and one matching marker, the first error
                            // takes the match and the second creates a new marker.
                            if (!existingMarkerSet.remove(marker)) {
                                marker.createNewMarker(file);
                            }
                        }
                    }

                    if (semanticAnnotations != null) {
                        for (ISemanticAnnotation annotation : semanticAnnotations) {
                            // INFO annotations never become markers here, though MarkerDesc can
                            // map them.
                            if (annotation.getKind() == ISemanticAnnotation.Kind.ERROR
                                    || annotation.getKind() == ISemanticAnnotation.Kind.WARNING) {
                                MarkerDesc marker = new MarkerDesc(annotation);

                                if (!existingMarkerSet.remove(marker)) {
                                    marker.createNewMarker(file);
                                }
                            }
                        }
                    }

                    // Anything left matched no wanted marker and is deleted.
                    for (MarkerDesc markerDesc : existingMarkerSet) {
                        markerDesc.removeExistingMarker();
                    }

                }
            }.run(null);
        } catch (InvocationTargetException e) {
            throw QMLCorePlugin.error(e);
        } catch (InterruptedException e) {
            throw QMLCorePlugin.error(e);
        }
    }

    /**
     * Marker attributes as a value, so wanted and existing markers can be matched with equals and
     * hashCode; existingMarker takes no part in the comparison.
     */
    private static final class MarkerDesc {

        private final int severity;

        private final int priority;

        private final String message;

        private final int lineNumber;

        private final String location;

        private final int charStart;

        private final int charEnd;

        /**
         * Set only for descriptions read from the workspace, the only ones removeExistingMarker is
         * called on.
         */
        private final IMarker existingMarker;

        public MarkerDesc(IDocument doc, ASTParserError error) {
            severity = IMarker.SEVERITY_ERROR;
            priority = IMarker.PRIORITY_HIGH;
            message = error.getMessage();

            charStart = error.getStartOffset();
            charEnd = error.getEndOffset();

            int lineNumber = 1;
            int columnNumber = 1;

            try {
                lineNumber = doc.getLineOfOffset(charStart);
                int lineStart = doc.getLineOffset(lineNumber);
                columnNumber = charStart - lineStart + 1;
                lineNumber = lineNumber + 1;

            } catch (BadLocationException e) {
                QMLCorePlugin.warning(e);
            }

            this.lineNumber = lineNumber;
            location = "line " + lineNumber + ":" + columnNumber;
            existingMarker = null;
        }

        public MarkerDesc(ISemanticAnnotation annotation) {
            ISemanticAnnotation.Kind kind = annotation.getKind();

            switch (kind) {
            case INFO:
                severity = IMarker.SEVERITY_INFO;
                break;

            case WARNING:
                severity = IMarker.SEVERITY_WARNING;
                break;

            case ERROR:
                severity = IMarker.SEVERITY_ERROR;
                break;

            // Any kind besides INFO, WARNING and ERROR is rejected with an error.
            default:
                throw QMLCorePlugin.error("Unknown semantic annotation kind: " + kind);
            }

            priority = IMarker.PRIORITY_NORMAL;
            message = annotation.getMessage();

            final int line = annotation.getLine();
            final int column = annotation.getColumn();

            if (line >= 0) {
                lineNumber = line;
                location = "line " + line + (column >= 0 ? (":" + column) : "");
            } else {
                lineNumber = -1;
                location = null;
            }

            charStart = annotation.getStartOffset();
            charEnd = annotation.getStopOffset();
            existingMarker = null;
        }

        /**
         * Absent attributes read back as -1 or null, the same values a description has when
         * createNewMarker left line or location out, so such markers still compare equal.
         */
        public MarkerDesc(IMarker marker) throws CoreException {
            this.severity = marker.getAttribute(IMarker.SEVERITY, -1);
            this.priority = marker.getAttribute(IMarker.PRIORITY, -1);
            this.message = marker.getAttribute(IMarker.MESSAGE, null);
            this.lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, -1);
            this.location = marker.getAttribute(IMarker.LOCATION, null);
            this.charStart = marker.getAttribute(IMarker.CHAR_START, -1);
            this.charEnd = marker.getAttribute(IMarker.CHAR_END, -1);
            this.existingMarker = marker;
        }

        /**
         * Line number and location are only written when present, which keeps a marker read back
         * through the IMarker constructor equal to this description.
         */
        public void createNewMarker(IResource resource) throws CoreException {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(IMarker.SEVERITY, severity);
            map.put(IMarker.PRIORITY, priority);
            map.put(IMarker.MESSAGE, message);

            if (lineNumber >= 0) {
                map.put(IMarker.LINE_NUMBER, lineNumber);
            }

            if (location != null) {
                map.put(IMarker.LOCATION, location);
            }

            map.put(IMarker.CHAR_START, charStart);
            map.put(IMarker.CHAR_END, charEnd);

            // The same marker type updateMarkers searches for, so markers created here are found
            // and compared on the next update.
            IMarker marker = resource.createMarker("com.brarovia.tad.tools.qml.core.qml_problem");
            marker.setAttributes(map);
        }

        public void removeExistingMarker() throws CoreException {
            existingMarker.delete();
        }

        /**
         * Compares every attribute except existingMarker, so a wanted description can match one
         * read from the workspace.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            MarkerDesc that = (MarkerDesc) o;

            if (charEnd != that.charEnd)
                return false;
            if (charStart != that.charStart)
                return false;
            if (lineNumber != that.lineNumber)
                return false;
            if (priority != that.priority)
                return false;
            if (severity != that.severity)
                return false;
            if (location != null ? !location.equals(that.location) : that.location != null)
                return false;
            if (message != null ? !message.equals(that.message) : that.message != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals, as the HashSet lookups in updateMarkers need.
            int result = severity;
            result = 31 * result + priority;
            result = 31 * result + (message != null ? message.hashCode() : 0);
            result = 31 * result + lineNumber;
            result = 31 * result + (location != null ? location.hashCode() : 0);
            result = 31 * result + charStart;
            result = 31 * result + charEnd;
            return result;
        }
    }

    /**
     * Package-visible so the manager logs through the same switch and prefix; writes only when the
     * marker-updater log option is on.
     */
    static void log(String msg) {
        if (QMLCoreOptions.OPTION_MARKER_UPDATER_LOG_ENABLED) {
            QMLCorePlugin.note("[QMLMarkerUpdater]" + msg);
        }
    }
}
