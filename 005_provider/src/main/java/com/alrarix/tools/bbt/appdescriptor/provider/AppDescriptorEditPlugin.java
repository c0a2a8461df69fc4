package com.alrarix.tools.bbt.appdescriptor.provider;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

/**
 * This is the central singleton for the AppDescriptor edit plugin: the resource locator of the
 * item providers' strings (plugin.properties) and icons, in the workbench and stand-alone.
 * @generated
 */
public final class AppDescriptorEditPlugin extends EMFPlugin {
	public static final AppDescriptorEditPlugin INSTANCE = new AppDescriptorEditPlugin();

	private static Implementation plugin;

	public AppDescriptorEditPlugin() {
		super(new ResourceLocator[] {});
	}

	/**
	 * The Eclipse plugin once the platform has started it; <code>null</code> stand-alone, where
	 * resources are found next to this class.
	 */
	@Override
	public ResourceLocator getPluginResourceLocator() {
		return plugin;
	}

	public static Implementation getPlugin() {
		return plugin;
	}

	/**
	 * The actual implementation of the Eclipse <b>Plugin</b>.
	 */
	public static class Implementation extends EclipsePlugin {
		public Implementation() {
			super();
			plugin = this;
		}
	}

}
