package com.alrarix.tools.ide.core.preferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Reads the preferences of one plug-in: the workspace value of a key, else its default.
 */
public class PreferenceManager {

	private final String qualifier;

	/** @param qualifier the plug-in id whose preferences are read */
	public PreferenceManager(String qualifier) {
		this.qualifier = qualifier;
	}

	/** The value of the key as stored, or <code>null</code>. */
	public Object get(String key) {
		// Always the stored string or null, never another type.
		return getString(key);
	}

	public String getString(String key) {
		// Null lookup contexts use the service's default scope order. An unset key gives null.
		return Platform.getPreferencesService().getString(qualifier, key, null, null);
	}

	public boolean getBoolean(String key) {
		// An unset or unreadable key gives false.
		return Platform.getPreferencesService().getBoolean(qualifier, key, false, null);
	}

	/** The node holding the defaults, for a preference initializer to fill. */
	public IEclipsePreferences getDefaults() {
		// Values put here are what the lookups return when no other scope sets the key.
		return DefaultScope.INSTANCE.getNode(qualifier);
	}
}
