/*
 * Stores default new-project preferences: the active configuration is the first common build
 * configuration name, the assets folder flag is off and the public include folder flag is on.
 */
package com.alrarix.tools.ide.bbt.internal.core;

import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.osgi.service.prefs.Preferences;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		final Preferences node = BBTCorePreferences.getDefaults();
		
		node.put("newProject.activeConfig", (String) NewProjectDescriptor.getCommonBuildConfigurationNames().get(0));
		node.putBoolean("newProject.assetsFolder", false);
		node.putBoolean("newProject.publicIncludeFolder", true);
	}

}
