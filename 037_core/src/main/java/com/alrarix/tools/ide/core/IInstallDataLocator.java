package com.alrarix.tools.ide.core;

import com.alrarix.tools.utils.ExtendedVersion;

import java.util.List;

/**
 * Finds the install that matches a device's software version. Locators are registered on the
 * extension point <code>com.alrarix.tools.ide.core.installDataLocators</code>.
 */
public interface IInstallDataLocator {

	/** The matching install, or <code>null</code>. */
	QnxConfig.InstallData locateInstallData(ExtendedVersion version);

	/** Asks the registered locators in their registry order. */
	interface IRegistry extends IInstallDataLocator {
		IRegistry INSTANCE = new IRegistry() {
			private List<IInstallDataLocator> locators;

			@Override
			public synchronized QnxConfig.InstallData locateInstallData(ExtendedVersion version) {
				// Created on first use. The method's lock makes the extensions get created only
				// once.
				if (locators == null) {
					locators = SDKRegistry.createExtensions("installDataLocators", IInstallDataLocator.class); //$NON-NLS-1$
				}
				// The first non-null answer wins, and later locators are not asked.
				for (IInstallDataLocator next : locators) {
					QnxConfig.InstallData result = next.locateInstallData(version);
					if (result != null) {
						return result;
					}
				}
				return null;
			}
		};
	}
}
