package com.alrarix.tools.bbt.internal.core.sdk;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The SDK registry: the providers of the extension point
 * <code>com.alrarix.tools.bbt.core.sdkProviders</code>, asked in registry order. The SDK found for
 * a kind and project is kept until its provider tells of a change.
 */
public final class SDKRegistry implements IBlackBerryTabletSDKDescriptor.IRegistry {

	public static final SDKRegistry INSTANCE = new SDKRegistry();

	private List<IBlackBerryTabletSDKDescriptor.IProvider> providers;
	/**
	 * The key is [kind, project]. Arrays.asList compares by element and allows nulls, so null kind
	 * or project is a valid key.
	 */
	private final Map<List<Object>, IBlackBerryTabletSDKDescriptor> found = new HashMap<List<Object>, IBlackBerryTabletSDKDescriptor>();

	private SDKRegistry() {
	}

	@Override
	public IBlackBerryTabletSDKDescriptor getSDK(ISDKKind kind, IProject project) {
		List<Object> key = Arrays.asList(kind, project);
		synchronized (found) {
			// Only found SDKs are cached, so a null result asks the providers again next time.
			if (found.containsKey(key)) {
				return found.get(key);
			}
		}
		// Providers are asked outside the lock. Two threads may both look up, and the later put
		// wins.
		IBlackBerryTabletSDKDescriptor result = null;
		for (IBlackBerryTabletSDKDescriptor.IProvider next : getProviders()) {
			// A null kind takes any provider. The first non-null answer in registry order is used.
			if (kind == null || kind.equals(next.getPlatformKind())) {
				result = next.getSDKDescriptor(project);
				if (result != null) {
					break;
				}
			}
		}
		if (result != null) {
			synchronized (found) {
				found.put(key, result);
			}
		}
		return result;
	}

	/** The valid SDKs of the providers of a kind (of all kinds for <code>null</code>) that can list them. */
	public List<IBlackBerryTabletSDKDescriptor> getValidSDKs(ISDKKind kind) {
		List<IBlackBerryTabletSDKDescriptor> result = new ArrayList<IBlackBerryTabletSDKDescriptor>();
		for (IBlackBerryTabletSDKDescriptor.IProvider next : getProviders()) {
			if ((kind == null || kind.equals(next.getPlatformKind()))
					&& next instanceof IBlackBerryTabletSDKDescriptor.IProvider.Extension1) {
				for (IBlackBerryTabletSDKDescriptor sdk : ((IBlackBerryTabletSDKDescriptor.IProvider.Extension1) next).getValidSDKs()) {
					result.add(sdk);
				}
			}
		}
		return result;
	}

	@Override
	public void providerChanged(IBlackBerryTabletSDKDescriptor.IProvider provider) {
		synchronized (found) {
			// Entries for the provider's kind are dropped, and so are entries looked up with a
			// null kind, since any provider may have answered those.
			found.keySet().removeIf(key -> key.get(0) == null || Objects.equals(key.get(0), provider.getPlatformKind()));
		}
	}

	private IBlackBerryTabletSDKDescriptor.IProvider setUp(IBlackBerryTabletSDKDescriptor.IProvider provider) {
		// Every provider gets the host configuration, this registry and the signing registry
		// before it is listed.
		provider.setHostConfiguration(BlackBerryTabletHostConfiguration.INSTANCE);
		provider.setRegistry(this);
		provider.setSigningCredentialsRegistry(ISigningCredentialsProviderRegistry.INSTANCE);
		return provider;
	}

	private synchronized List<IBlackBerryTabletSDKDescriptor.IProvider> getProviders() {
		if (providers == null) {
			providers = new ArrayList<IBlackBerryTabletSDKDescriptor.IProvider>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			// Without an extension registry the list stays empty, and it is kept, so no lookup
			// happens later.
			if (registry != null) {
				for (IConfigurationElement next : registry.getConfigurationElementsFor(BlackBerryTabletCorePlugin.PLUGIN_ID,
						"sdkProviders")) { //$NON-NLS-1$
					try {
						providers.add(setUp((IBlackBerryTabletSDKDescriptor.IProvider) next.createExecutableExtension("class"))); //$NON-NLS-1$
					} catch (CoreException | ClassCastException e) {
						BlackBerryTabletCorePlugin.error(e);
					}
				}
			}
		}
		return providers;
	}
}
