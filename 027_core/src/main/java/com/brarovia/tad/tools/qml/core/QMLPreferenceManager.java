package com.brarovia.tad.tools.qml.core;

import java.util.Map;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;

/**
 * Singleton service for access to preferences. Use {@link #getPreferences(org.eclipse.core.resources.IProject)} to
 * retrieve preferences for given properties container (i.e. an {@link IProject}).
 */
public final class QMLPreferenceManager {
    /**
     * Eagerly created, so getInstance needs no locking.
     */
    private static final QMLPreferenceManager INSTANCE = new QMLPreferenceManager();

    public static QMLPreferenceManager getInstance() {
        return INSTANCE;
    }

    // preferences are cached per project
    private final Map<IProject, QMLProjectPreferences> projectPreferences = new HashMap<IProject, QMLProjectPreferences>();

    private QMLPreferenceManager() {
    }

    /**
     * Gets preferences for given properties container, creating and caching them on first access.
     *
     * @param project
     *            workspace property container
     * @return persistent properties
     */
    public synchronized QMLProjectPreferences getPreferences(IProject project) {
        // Entries are kept by project equality, so every handle for the same project shares one
        // preferences instance.
        QMLProjectPreferences prefs = projectPreferences.get(project);
        if (prefs == null) {
            prefs = new QMLProjectPreferences(project);
            projectPreferences.put(project, prefs);
        }
        return prefs;
    }
}
