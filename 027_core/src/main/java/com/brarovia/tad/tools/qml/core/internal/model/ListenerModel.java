/*
 * Keeps a two-way mapping between model listeners and the flags they watch, and uses it to route
 * change events. setListener and dispose change both maps under one lock, so every
 * listener-to-flag entry has a matching flag-to-listener entry. fireChanged takes the tracker's
 * dirty flags, gathers each listener subscribed to any of them once, and groups those listeners by
 * their notifier. The notifiers are called only after the lock is released, so listener code never
 * runs while the maps are locked.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Encapsulates various information about listeners or group of aspects for easier management.
 */
public final class ListenerModel {

    /**
     * Guards both maps; every read and write of them happens inside a block on this object.
     */
    private final Object listenerSync = new Object();
    /**
     * Mirror of flagListenerMap. Neither map keeps an empty set, because setListener removes a key
     * once its set becomes empty.
     */
    private final Map<IModelListener, Set<IFlag>> listenerFlagMap = new HashMap<IModelListener, Set<IFlag>>();
    private final Map<IFlag, Set<IModelListener>> flagListenerMap = new HashMap<IFlag, Set<IModelListener>>();

    /**
     * Default constructor.
     */
    ListenerModel() {
    }

    /**
     * Disposes map of listeners and flags.
     */
    void dispose() {
        synchronized (listenerSync) {
            listenerFlagMap.clear();
            flagListenerMap.clear();
        }
    }

    /**
     * Attaches passed in listener for the given flags.
     */
    void setListener(final IModelListener listener, final Collection<IFlag> newFlags) {
        // Replaces the listener's flags rather than adding to them. With flags {A,B} and newFlags
        // {B,C}, A is removed from both maps, C is added, and the result is {B,C}. An empty
        // newFlags removes the listener entirely, or returns at once if it was never registered.
        synchronized (listenerSync) {
            Set<IFlag> currentFlags = listenerFlagMap.get(listener);
            if (currentFlags != null) {
                Iterator<IFlag> iterator = currentFlags.iterator();
                while (iterator.hasNext()) {
                    IFlag flag = iterator.next();
                    if (!newFlags.contains(flag)) {
                        iterator.remove();
                        Set<IModelListener> listeners = flagListenerMap.get(flag);
                        // A flag listed for the listener whose own set lacks that listener means
                        // the two maps have diverged, so the error built by QMLCorePlugin.error is
                        // thrown.
                        if (!listeners.remove(listener)) {
                            throw QMLCorePlugin.error("Inconsistency in ModelListener vs. IAtom map");
                        }
                        if (listeners.isEmpty()) {
                            flagListenerMap.remove(flag);
                        }
                    }
                }
            }
            else {
                if (newFlags.isEmpty()) {
                    return;
                }
                currentFlags = new HashSet<IFlag>();
                listenerFlagMap.put(listener, currentFlags);
            }

            for (IFlag flag : newFlags) {
                // Flags the listener already has are skipped, so repeated calls with the same
                // flags leave both maps unchanged.
                if (!currentFlags.contains(flag)) {
                    Set<IModelListener> listeners = flagListenerMap.get(flag);
                    if (listeners == null) {
                        listeners = new HashSet<IModelListener>();
                        flagListenerMap.put(flag, listeners);
                    }
                    listeners.add(listener);
                    currentFlags.add(flag);
                }
            }

            if (currentFlags.isEmpty()) {
                listenerFlagMap.remove(listener);
            }

        }
    }

    /**
     * Fires assigned to the tracker model changed event.
     */
    void fireChanged(final ModelChangeTracker tracker) {
        Map<ModelNotifier, Collection<IModelListener>> notifierMap = new HashMap<ModelNotifier, Collection<IModelListener>>();
        synchronized (listenerSync) {
            Set<IFlag> flags = tracker.getDirtyFlagSet();
            // Debug dump of the model, taken under the context's read access while this lock is
            // held, followed by the list of dirty flags.
            if (QMLCoreOptions.OPTION_LOG_SEMANTIC_MODEL_CHANGES) {
                System.out.println("=== At: " + QMLCorePlugin.logTime() + " - Model DUMP ===");
                final IQMLModelContext context = tracker.getContext();
                System.out.println(context.readAccess(new Callable<String>() {
                    public String call() {
                        return Dumper.toString((Dumper.Dumpable) context.getModel(), Dumper.Level.IDENTITY);
                    }
                }));
                System.out.println("=== At: " + QMLCorePlugin.logTime() + " - Firing events for " + flags.size()
                        + " dirty flags ===");
                StringBuilder sb = new StringBuilder();
                for (IFlag f : flags) {
                    sb.append(f).append(", ");
                }
                System.out.println(sb.toString());
                System.out.println();
            }
            // A set, so a listener watching several dirty flags is notified once. With L on A and
            // B and dirty flags {A,B}, L appears once.
            Collection<IModelListener> listeners = new HashSet<IModelListener>();
            for (IFlag flag : flags) {
                Set<IModelListener> set = flagListenerMap.get(flag);
                if (set != null) {
                    listeners.addAll(set);
                }
            }
            for (IModelListener listener : listeners) {
                ModelNotifier notifier = listener.getModelNotifier();
                // A listener without a notifier cannot be reached; it is logged and skipped rather
                // than failing the whole batch.
                if (notifier == null) {
                    QMLCorePlugin.warning(new StringBuilder("Null notifier in IModelListener: ").append(listener)
                            .toString());
                    continue;
                }
                // Grouping by notifier means each notifier fires one event carrying all of its
                // listeners.
                Collection<IModelListener> col = notifierMap.get(notifier);
                if (col == null) {
                    col = new ArrayList<IModelListener>();
                    notifierMap.put(notifier, col);
                }
                col.add(listener);
            }
        }
        // Runs after the synchronized block, passing the tracker itself as the event to each
        // notifier.
        for (Map.Entry<ModelNotifier, Collection<IModelListener>> entry : notifierMap.entrySet()) {
            entry.getKey().fireEvent(tracker, entry.getValue());
        }
    }
}
