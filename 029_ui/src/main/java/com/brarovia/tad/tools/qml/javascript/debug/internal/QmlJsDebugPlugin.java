package com.brarovia.tad.tools.qml.javascript.debug.internal;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The QML/JavaScript debug plug-in. Its debug settings (enabled, ask to enable, port) are kept in
 * the plug-in's instance preferences, which the preference page edits and the profiler reads.
 */
public class QmlJsDebugPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.brarovia.tad.tools.qml.javascript.debug"; //$NON-NLS-1$

    /** The port the QML debug server of an application listens on unless the user sets another. */
    public static final int DEFAULT_DEBUG_PORT = 5768;

    /**
     * Created lazily and only inside the synchronized getter.
     */
    private static IPreferenceStore corePreferenceStore;

    /**
     * @return the store of the debug settings, created on first use with its defaults
     */
    public static synchronized IPreferenceStore getCorePreferenceStore() {
        if (corePreferenceStore == null) {
            corePreferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, PLUGIN_ID);
            // Only the port gets a default. The boolean settings fall back to the store's default
            // of false.
            corePreferenceStore.setDefault(PLUGIN_ID + ".debug_port", DEFAULT_DEBUG_PORT); //$NON-NLS-1$
        }
        return corePreferenceStore;
    }
}
