/*
 * Base SDK provider that keeps the host configuration, SDK registry and signing credentials
 * registry passed through its setters, in protected fields for subclasses. Nothing here checks
 * that the setters were called, so a subclass finds null in any field whose setter was not called.
 */
package com.alrarix.tools.ide.bbt.internal.core;

import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;

/**
 * Base SDK provider that stores the host configuration, the SDK registry and
 * the signing credentials registry it is given.
 */
abstract public class AbstractBBTSDKProvider
	implements IBlackBerryTabletSDKDescriptor.IProvider {

	public void setHostConfiguration(final BlackBerryTabletHostConfiguration hostConfig) {
		this.hostConfig = hostConfig;
	}

	public void setRegistry(final IBlackBerryTabletSDKDescriptor.IRegistry registry) {
		this.registry = registry;
	}

	public void setSigningCredentialsRegistry(final ISigningCredentialsProviderRegistry signingCredentialsRegistry) {
		this.signingCredentialsRegistry = signingCredentialsRegistry;
	}

	protected BlackBerryTabletHostConfiguration hostConfig;

	protected IBlackBerryTabletSDKDescriptor.IRegistry registry;

	protected ISigningCredentialsProviderRegistry signingCredentialsRegistry;

}
