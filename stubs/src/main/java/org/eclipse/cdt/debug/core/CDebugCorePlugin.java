// Stand-in for Eclipse CDT's CDebugCorePlugin: lists the debuggers contributed to the
// org.eclipse.cdt.debug.core.CDebugger extension point (elements "debugger" with id, name,
// platform and a comma-separated modes list). The CDT debugger plug-ins are not rebuilt, so only
// what the installation contributes is listed.
package org.eclipse.cdt.debug.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class CDebugCorePlugin {

	public static final String DEBUGGER_EXTENSION_POINT = "org.eclipse.cdt.debug.core.CDebugger"; //$NON-NLS-1$

	private static final CDebugCorePlugin INSTANCE = new CDebugCorePlugin();

	/**
	 * Unlike CDT's plug-in activator, this is a plain object made when the class loads, so never
	 * null.
	 */
	public static CDebugCorePlugin getDefault() {
		return INSTANCE;
	}

	public ICDebugConfiguration[] getDebugConfigurations() {
		List<ICDebugConfiguration> result = new ArrayList<ICDebugConfiguration>();
		if (Platform.getExtensionRegistry() != null) {
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(DEBUGGER_EXTENSION_POINT)) {
				if ("debugger".equals(e.getName()) && e.getAttribute("id") != null) { //$NON-NLS-1$ //$NON-NLS-2$
					result.add(new Configuration(e));
				}
			}
		}
		return result.toArray(new ICDebugConfiguration[result.size()]);
	}

	/** @return the debugger of that id, or null */
	public ICDebugConfiguration getDebugConfiguration(String id) {
		for (ICDebugConfiguration c : getDebugConfigurations()) {
			if (c.getID().equals(id)) {
				return c;
			}
		}
		return null;
	}

	private static final class Configuration implements ICDebugConfiguration {
		private final IConfigurationElement element;

		Configuration(IConfigurationElement element) {
			this.element = element;
		}

		@Override
		public String getID() {
			return element.getAttribute("id"); //$NON-NLS-1$
		}

		@Override
		public String getName() {
			return element.getAttribute("name"); //$NON-NLS-1$
		}

		@Override
		public String getPlatform() {
			String platform = element.getAttribute("platform"); //$NON-NLS-1$
			return platform == null ? "*" : platform; //$NON-NLS-1$
		}

		@Override
		public boolean supportsMode(String mode) {
			String modes = element.getAttribute("modes"); //$NON-NLS-1$
			return modes != null && Arrays.asList(modes.split("\\s*,\\s*")).contains(mode); //$NON-NLS-1$
		}
	}
}
