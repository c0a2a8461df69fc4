package com.alrarix.tools.ide.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/** The SDK registry: asks the providers of the extension point in their registry order. */
final class SDKRegistry implements ISDKDescriptor.IRegistry {

	/**
	 * First provider to answer wins. The list is read once and then kept.
	 */
	static final SDKRegistry INSTANCE = new SDKRegistry();

	/**
	 * Copy-on-write lets a listener be added while an event is being fired; that event goes to the
	 * listeners present when it started.
	 */
	private final List<ISDKDescriptor.ISDKChangedListener> listeners = new CopyOnWriteArrayList<ISDKDescriptor.ISDKChangedListener>();
	private List<ISDKDescriptor.IProvider> providers;

	private SDKRegistry() {
	}

	@Override
	public ISDKDescriptor getSDK(IProject project) {
		for (ISDKDescriptor.IProvider next : getProviders()) {
			ISDKDescriptor result = next.getSDKDescriptor(project);
			// Providers earlier in registry order shadow later ones for the same project.
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	@Override
	public Iterable<ISDKDescriptor> getSDKs() {
		List<ISDKDescriptor> result = new ArrayList<ISDKDescriptor>();
		for (ISDKDescriptor.IProvider next : getProviders()) {
			// All providers' SDKs are concatenated; duplicates are kept.
			for (ISDKDescriptor sdk : next.getSDKDescriptors()) {
				result.add(sdk);
			}
		}
		return result;
	}

	@Override
	public void addSDKChangedListener(ISDKDescriptor.ISDKChangedListener listener) {
		listeners.add(listener);
	}

	void fireSDKChanged() {
		ISDKDescriptor.SDKChangedEvent event = new ISDKDescriptor.SDKChangedEvent();
		for (ISDKDescriptor.ISDKChangedListener next : listeners) {
			next.sdkChanged(event);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create the providers only once.
	 */
	private synchronized List<ISDKDescriptor.IProvider> getProviders() {
		if (providers == null) {
			providers = createExtensions("sdkDescriptorProviders", ISDKDescriptor.IProvider.class); //$NON-NLS-1$
		}
		return providers;
	}

	/** The <code>class</code> objects of the plug-in's extension point; none outside the platform. */
	static <T> List<T> createExtensions(String pointId, Class<T> type) {
		List<T> result = new ArrayList<T>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// No registry outside a running platform, which gives an empty list.
		if (registry != null) {
			for (IConfigurationElement next : registry.getConfigurationElementsFor(QNXIdePlugin.PLUGIN_ID, pointId)) {
				try {
					result.add(type.cast(next.createExecutableExtension("class"))); //$NON-NLS-1$
				} catch (CoreException | ClassCastException e) {
					QNXIdePlugin.log(e);
				}
			}
		}
		return result;
	}
}
