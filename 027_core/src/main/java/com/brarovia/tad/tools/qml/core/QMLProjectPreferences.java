package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Access to properties. Use QMLPreferenceManager to instantiate and cache.
 */
public final class QMLProjectPreferences {
    private static final String PREF_WHITELIST = "white-list";
    private static final String MARKER = "";

    private final IEclipsePreferences prefs;
    private final Map<QualifiedName, String> propertiesMap;
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>(1);

    QMLProjectPreferences(IProject project) {
        final ProjectScope ps = new ProjectScope(project);
        prefs = ps.getNode("com.brarovia.tad.tools.qml.core");
        propertiesMap = new HashMap<QualifiedName, String>();
        try {
            // Every key in the node is loaded, not only whitelist ones; getWhitelistedSymbols
            // filters by qualifier later.
            for (final String key : prefs.keys()) {
                final String value = prefs.get(key, null);
                if (value != null) {
                    propertiesMap.put(string2qname(key), value);
                }
            }
        } catch (final BackingStoreException e) {
            // A store failure while loading makes construction fail, so no half-filled instance is
            // cached.
            throw QMLCorePlugin.error(e);
        }
    }

    /**
     * Adds symbol to whitelisted ones.
     *
     * @param symbolName
     *            name of symbol to whitelist
     * @return if symbol was not whitelisted previously
     */
    public boolean addSymbolWhitelisting(String symbolName) {
        final QualifiedName qn = new QualifiedName(PREF_WHITELIST, symbolName);
        boolean changed = false;
        synchronized (propertiesMap) {
            // put returns null only when the symbol was absent, so an already whitelisted symbol
            // causes no store write, no flush and no event.
            if (propertiesMap.put(qn, MARKER) == null) {
                try {
                    // Keys are stored as "white-list.NAME"; string2qname splits at the first dot,
                    // so a symbol name containing dots still reads back whole.
                    prefs.put(qname2string(qn), MARKER);
                    prefs.flush();
                    changed = true;
                } catch (final BackingStoreException e) {
                    throw QMLCorePlugin.error(e);
                }
            }
        }
        // fire outside of synchronized block
        if (changed) {
            // Listeners run after the lock on propertiesMap is released, so a listener calling
            // back into this object cannot deadlock against another thread.
            fireChanged();
        }
        return changed;
    }

    /**
     * Removes symbol from whitelisted ones.
     *
     * @param symbolName
     *            name of symbol to remove from whitelisted set
     * @return if symbol was whitelisted previously
     */
    public boolean removeSymbolWhitelisting(String symbolName) {
        final QualifiedName qn = new QualifiedName(PREF_WHITELIST, symbolName);
        boolean changed = false;
        synchronized (propertiesMap) {
            // remove returns null when the symbol was not whitelisted, leaving the store untouched
            // and firing nothing.
            if (propertiesMap.remove(qn) != null) {
                try {
                    prefs.remove(qname2string(qn));
                    prefs.flush();
                    changed = true;
                } catch (final BackingStoreException e) {
                    throw QMLCorePlugin.error(e);
                }
            }
        }
        if (changed) {
            fireChanged();
        }
        return changed;
    }

    /**
     * Gets all symbol names that were recorded as being whitelisted.
     *
     * @return set of all symbol names that should be whitelisted upon indexing
     */
    public Set<String> getWhitelistedSymbols() {
        synchronized (propertiesMap) {
            // A new set is returned, so callers may change it without touching this object.
            final Set<String> symbols = new HashSet<String>(propertiesMap.size());
            for (final QualifiedName ws : propertiesMap.keySet()) {
                if (PREF_WHITELIST.equals(ws.getQualifier())) {
                    symbols.add(ws.getLocalName());
                }
            }
            return symbols;
        }
    }

    /**
     * Replaces the whole whitelist with the given set; null clears it. Changes are flushed once at
     * the end, and only when something differed.
     */
    public void setWhitelistedSymbols(Set<String> whitelisted) {
        boolean changed = false;
        synchronized (propertiesMap) {
            final List<QualifiedName> toBeRemoved = new ArrayList<QualifiedName>(propertiesMap.size());
            for (final QualifiedName ws : propertiesMap.keySet()) {
                if (PREF_WHITELIST.equals(ws.getQualifier())) {
                    // if it is not whitelisted, remove from list
                    if (whitelisted == null || !whitelisted.contains(ws.getLocalName())) {
                        toBeRemoved.add(ws);
                    }
                }
            }
            // Removals are collected first because removing from propertiesMap while iterating its
            // key set would throw ConcurrentModificationException.
            for (int i = toBeRemoved.size() - 1; i >= 0; --i) {
                final QualifiedName qn = toBeRemoved.get(i);
                propertiesMap.remove(qn);
                prefs.remove(qname2string(qn));
                changed = true;
            }
            if (whitelisted != null) {
                for (final String name : whitelisted) {
                    final QualifiedName qn = new QualifiedName(PREF_WHITELIST, name);
                    if (propertiesMap.put(qn, MARKER) == null) {
                        prefs.put(qname2string(qn), MARKER);
                        changed = true;
                    }
                }
            }
        }
        // The flush and the event happen outside the lock, unlike the add and remove methods,
        // which flush while holding it.
        try {
            if (changed) {
                prefs.flush();
                fireChanged();
            }
        } catch (final BackingStoreException e) {
            throw QMLCorePlugin.error(e);
        }
    }

    /**
     * Adds listener, getting notified about preference changes.
     *
     * @param listener
     *            to be notified about changes in preferences
     * @return {@code true} if {@code listener} was added
     */
    public boolean addChangeListener(ChangeListener listener) {
        // The listener list has no locking of its own; it is read by fireChanged while other
        // threads may change it.
        return listeners.add(listener);
    }

    /**
     * Removes listener, stops getting any notifications regarding preference changes.
     *
     * @param listener
     *            to be removed
     * @return {@code true} if this instance contained {@code listener}
     */
    public boolean removeChangeListener(ChangeListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Fires change event to interesting parties.
     */
    private void fireChanged() {
        for (final ChangeListener listener : listeners) {
            listener.preferenceChanged();
        }
    }

    /**
     * Converts string to qualified name object.
     *
     * @param str
     *            full name string, like (NAME or NS.PREF_NAME)
     * @return name decomposed to namespace (could be empty) and local name
     */
    private static QualifiedName string2qname(String str) {
        // Splits on the first dot only: "a.b.c" gives qualifier "a" and local name "b.c"; a key
        // without a dot gets an empty qualifier.
        final String[] parts = str.split("\\.", 2);
        if (parts.length > 1) {
            return new QualifiedName(parts[0], parts[1]);
        }
        return new QualifiedName("", parts[0]);
    }

    /**
     * Converts qualified name to string (effectively reverse operation to {@link #string2qname(String)}).
     *
     * @param qName
     *            qualified name to convert to string
     * @return string representation of qualified {@code qName}
     */
    private static String qname2string(QualifiedName qName) {
        if (qName != null) {
            // An empty qualifier gives ".NAME", which string2qname reads back with an empty first
            // part, restoring the same name.
            return qName.getQualifier() + "." + qName.getLocalName();
        }
        return null;
    }

    public interface ChangeListener {
        /**
         * Invoked when change in underlying preferences has occurred.
         */
        void preferenceChanged();
    }

}
