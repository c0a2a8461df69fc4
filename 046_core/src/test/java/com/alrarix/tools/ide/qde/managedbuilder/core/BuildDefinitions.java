package com.alrarix.tools.ide.qde.managedbuilder.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;

/**
 * The build definitions without a running platform: an extension registry with the plugin.xml
 * files of the class path (this plug-in's and the managed-build stand-in's), made the default one.
 */
public final class BuildDefinitions {
	private static IExtensionRegistry registry;

	private BuildDefinitions() {
	}

	/**
	 * The null check under the lock makes every later call return at once, so each test may call
	 * this first.
	 */
	public static synchronized void load() {
		if (registry != null) {
			return;
		}
		// The same token must go to both createRegistry and addContribution, or the contributions
		// are refused.
		Object token = new Object();
		registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		try {
			// Every plugin.xml the class loader sees is added, and each contributor is named by
			// its URL.
			for (URL next : Collections.list(BuildDefinitions.class.getClassLoader().getResources("plugin.xml"))) {
				try (InputStream input = next.openStream()) {
					registry.addContribution(input, ContributorFactorySimple.createContributor(next.toString()), false,
							next.toString(), null, token);
				}
			}
			// The registry becomes the default only after all contributions are in.
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (org.eclipse.core.runtime.CoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
