/*
 * Builds, in its constructor, one view of the indexed QML files and images and the global model
 * built from them. A visitor fills the per-file maps and the lists of custom components and image
 * palette items. The lists are then sorted and wrapped in a GlobalModelInfo, and component
 * resolution runs over several passes. Components caught in a dependency cycle get an annotation
 * and are resolved without a superclass. Later, setIsNotActual marks the snapshot stale once and
 * hands back a Runnable that notifies the registered listeners.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.GlobalModelInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.StaticModelInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueTypeRegistry;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IIndexerSnapshot;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

public final class IndexerSnapshot implements IIndexerSnapshot {
    private final FileIndexer indexer;
    private final GlobalModelInfo modelInfo;
    /**
     * Maps each image file to its palette item, filled only when the indexer is not static.
     */
    private final Map<IFile, IPaletteItemInfo> imageMap;
    /**
     * Maps each QML file to its component info, whether the file is a component or not.
     */
    private final Map<IFile, IComponentInfo> qmlFileMap;
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    /**
     * Per-file semantic annotations; the constructor adds the cycle annotations here, through
     * addAnnotation.
     */
    private final Map<IFile, List<ISemanticAnnotation>> annotations;

    /**
     * True from construction until the first call to setIsNotActual.
     */
    private boolean isActual;

    IndexerSnapshot(final FileIndexer indexer) {
        long time = System.nanoTime();
        this.indexer = indexer;
        isActual = true;
        this.annotations = new HashMap<IFile, List<ISemanticAnnotation>>();
        this.qmlFileMap = new HashMap<IFile, IComponentInfo>();
        this.imageMap = new HashMap<IFile, IPaletteItemInfo>();

        final List<QMLComponentInfo> customComponents = new ArrayList<QMLComponentInfo>();
        final List<IPaletteItemInfo> imageItems = new ArrayList<IPaletteItemInfo>();

        final StaticModelInfo staticInfo = indexer.getStaticModelInfo();

        // A static indexer visits no files, so the maps and lists stay empty and the model is
        // built from static info alone.
        if (!indexer.isStaticIndexer()) {
            final AssetResolver ar = indexer.getAssetResolver();
            indexer.visitFiles(new FileVisitor.Adapter() {

                @Override
                public FileVisitor.State visit(final IndexedModel model) {
                    // An IndexedModel entry always stores its info, replacing any earlier entry
                    // for the file.
                    final QMLFileDescriptor desc = model.getQMLDescriptor();
                    final QMLComponentInfo compInfo = desc.createComponentInfo(ar);
                    final IFile file = model.getFile();
                    // A model without a file is left out of the map but can still join the custom
                    // components.
                    if (file != null) {
                        qmlFileMap.put(file, compInfo);
                    }
                    if (desc.isComponent()) {
                        customComponents.add(compInfo);
                    }
                    return FileVisitor.State.CONTINUE;
                }

                @Override
                public FileVisitor.State visit(final IndexedFileComponent comp) {
                    final IFile file = comp.getFile();
                    // A component file that already has an entry is skipped, so it is neither
                    // stored again nor added to the custom components twice.
                    if (!qmlFileMap.containsKey(file)) {
                        final QMLFileDescriptor desc = comp.getQMLDescriptor();
                        final QMLComponentInfo cInfo = desc.createComponentInfo(ar);
                        qmlFileMap.put(file, cInfo);
                        if (desc.isComponent()) {
                            customComponents.add(cInfo);
                        }
                    }
                    return FileVisitor.State.CONTINUE;
                }

                @Override
                public FileVisitor.State visit(final IndexedImage img) {
                    // Each image is listed with the static component info found for this component
                    // ID, looked up again for every image.
                    final IComponentInfo info =
                            staticInfo.getComponentInfoOrNullForComponentID(null, "bb::cascades::ImageView");
                    final IFile file = img.getFile();
                    final URI assetURI = ar.getAssetURI(file);
                    final ImagePaletteInfo imgInfo = new ImagePaletteInfo(file, info, assetURI);
                    imageItems.add(imgInfo);
                    imageMap.put(file, imgInfo);
                    return FileVisitor.State.CONTINUE;
                }
            });
        }
        // Both lists are sorted with the same comparator before the global model is built from
        // them.
        Collections.sort(customComponents, ImagePaletteInfo.COMPARATOR);
        Collections.sort(imageItems, ImagePaletteInfo.COMPARATOR);

        final ValueTypeRegistry builtInTypes = staticInfo.getTypeRepository();
        final ValueTypeRegistry customTypes = new ValueTypeRegistry();
        modelInfo = new GlobalModelInfo(staticInfo, builtInTypes, customComponents, customTypes, customComponents,
                imageItems, indexer.getWhitelistedSymbols());
        // Each pass calls resolve on every custom component and counts the failures. The loop ends
        // at zero failures or when a pass fails as often as the one before. For example, three
        // components in a chain might give counts 2, 1, 0 and end cleanly. Two components that
        // depend on each other give 2 then 2, which counts as a cycle. The start value -1 keeps
        // the first pass from ever matching, and with no components the count 0 ends the loop at
        // once.
        int prevUnresolved = -1;
        do {
            int unresolved = 0;
            for (final QMLComponentInfo cInfo : customComponents) {
                if (!cInfo.resolve(this)) {
                    ++unresolved;
                }
            }
            if (prevUnresolved == unresolved) {
                /*
                 * Cyclic dependency detected.
                 */
                for (final QMLComponentInfo cInfo : customComponents) {
                    if (!cInfo.isResolved()) {
                        addAnnotation(cInfo.getAssetLocation().getFile(), cInfo.createCyclicDependencyAnnotation());
                        cInfo.resolveWithoutSuperClass();
                    }
                }
                break;
            }
            prevUnresolved = unresolved;
        } while (prevUnresolved > 0);

        // The global model is resolved only after every custom component has been resolved.
        modelInfo.resolve();

        if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED) {
            // nanoTime differences are divided by 1000000 to give milliseconds.
            time = (System.nanoTime() - time) / 1000000L;
            QMLCorePlugin.note("Snapshot instance created in " + time + "[ms]");
        }
    }

    private void addAnnotation(final IFile file, final ISemanticAnnotation ann) {
        // New lists start with capacity 1, the first annotation is put in, and the list is then
        // stored for the file.
        List<ISemanticAnnotation> annList = annotations.get(file);
        if (annList == null) {
            annList = new ArrayList<ISemanticAnnotation>(1);
            annList.add(ann);
            annotations.put(file, annList);
        } else {
            annList.add(ann);
        }
    }

    @Override
    public FileIndexer getFileIndexer() {
        return indexer;
    }

    @Override
    public Set<IFile> getQMLFiles() {
        // The key set returned here is backed by the map itself, not a copy.
        return qmlFileMap.keySet();
    }

    @Override
    public Set<IFile> getImageFiles() {
        return imageMap.keySet();
    }

    @Override
    public Map<IFile, List<ISemanticAnnotation>> getAnnotations() {
        return annotations;
    }

    public GlobalModelInfo getGlobalModelInfo() {
        return modelInfo;
    }

    @Override
    public boolean isActual() {
        return isActual;
    }

    public boolean addChangeListener(final ChangeListener listener) {
        // A listener added after setIsNotActual has run is never notified, since that call cleared
        // the list and later calls return null.
        return listeners.add(listener);
    }

    public boolean removeChangeListener(final ChangeListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Marks this snapshot as not actual and returns a notifier for the
     * registered listeners, or null if the snapshot was already not actual.
     */
    synchronized Runnable setIsNotActual() {
        // Listeners are not called here; the caller must run the returned Runnable to notify them.
        Runnable notifier = null;
        synchronized (this) {
            // verify double state change
            if (isActual) {
                isActual = false;
                // The listeners are copied into an array before the list is cleared, so the
                // notifier keeps its own set.
                notifier = new ListenerNotifier(listeners.toArray(new ChangeListener[listeners.size()]));
                listeners.clear();
            }
        }

        return notifier;
    }

    /**
     * Runnable that tells each listener in its copied array that the enclosing snapshot is no
     * longer actual.
     */
    private final class ListenerNotifier implements Runnable {
        private final ChangeListener[] listeners;

        public ListenerNotifier(final ChangeListener[] listeners) {
            this.listeners = listeners;

        }

        @Override
        public void run() {
            FileIndexer.log("Notifing snapshot listeners...");
            for (final ChangeListener listener : listeners) {
                // Each listener is given the enclosing snapshot, not the notifier.
                listener.snapshotIsNotActual(IndexerSnapshot.this);
            }
            FileIndexer.log("Snapshot listeners notified.");

        }

    }

    /**
     * Callback run by ListenerNotifier once a snapshot is marked not actual.
     */
    public interface ChangeListener {
        public void snapshotIsNotActual(IndexerSnapshot snapshot);
    }
}
