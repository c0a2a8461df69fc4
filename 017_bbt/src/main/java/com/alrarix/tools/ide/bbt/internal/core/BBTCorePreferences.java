/*
 * Static access to this plugin's preferences through one shared PreferenceManager keyed by the
 * plugin ID. Each public key constant is paired with a getter that reads it as a string or
 * boolean. getDefaults is package-private and gives access to the default preference node.
 */
package com.alrarix.tools.ide.bbt.internal.core;

import com.alrarix.tools.ide.core.preferences.PreferenceManager;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class BBTCorePreferences {

	private BBTCorePreferences() {
		/* disable constructor */
	}

	private static final class Manager extends PreferenceManager {
		Manager() {
			super(BBTCorePlugin.PLUGIN_ID);
		}
	}

	/**
	 * Created when the class loads; the private constructor means that only static access is
	 * possible.
	 */
	private static final Manager mgr = new Manager();

	public static final String KEY__NEW_PROJECT_ACTIVE_CONFIG = "newProject.activeConfig";
	public static String getNewProjectActiveConfiguration() {
		return mgr.getString(KEY__NEW_PROJECT_ACTIVE_CONFIG);
	}

	public static final String KEY__NEW_PROJECT_ASSETS_FOLDER = "newProject.assetsFolder";
	public static boolean isNewProjectCreateAssetsFolder() {
		return mgr.getBoolean(KEY__NEW_PROJECT_ASSETS_FOLDER);
	}

	public static final String KEY__NEW_PROJECT_PUBLIC_INCLUDE_FOLDER = "newProject.publicIncludeFolder";
	public static boolean isNewProjectCreatePublicIncludeFolder() {
		return mgr.getBoolean(KEY__NEW_PROJECT_PUBLIC_INCLUDE_FOLDER);
	}

	static IEclipsePreferences getDefaults() {
		return mgr.getDefaults();
	}

}
