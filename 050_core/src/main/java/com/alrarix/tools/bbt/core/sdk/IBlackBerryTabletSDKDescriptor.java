package com.alrarix.tools.bbt.core.sdk;

import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;
import com.alrarix.tools.bbt.internal.core.sdk.SDKRegistry;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * An installed SDK of one kind as the IDE uses it: the tools of its host folder, the permissions
 * and the app descriptor model of its projects. The SDKs come from the providers registered on
 * the extension point <code>com.alrarix.tools.bbt.core.sdkProviders</code>.
 */
public interface IBlackBerryTabletSDKDescriptor {

	ISDKKind getPlatformKind();

	String getName();

	String getVersion();

	/** The SDK's host folder. */
	IPath getBasePath();

	/** The folder of the SDK's command-line tools. */
	IPath getToolsPath();

	/** The permissions the SDK defines; each call gives its own copy. */
	IPermissionSet getPermissions();

	AbstractBarPackagerTool getBarPackager();

	BarDeployerTool getBarDeployer();

	BarSignerTool getBarSigner();

	/** The version that the SDK's packager reports, or <code>null</code> when it reports none. */
	String getBarPackagerVersion();

	IValidator getValidator();

	/** The app descriptor of the project, loaded; <code>null</code> when it cannot be read. */
	BlackBerryTabletXML getBlackBerryTabletXML(IProject project);

	/** Tells whether an SDK install is complete. */
	interface IValidator {
		/** OK, or an error that tells what is missing. */
		IStatus validate();
	}

	/** An SDK that knows the platform version it targets. */
	interface Extension1 extends IBlackBerryTabletSDKDescriptor {
		String getTargetPlatformVersion();
	}

	/** Supplies the SDKs of one kind. */
	interface IProvider {
		ISDKKind getPlatformKind();

		/** The SDK the project builds with (the workspace's for <code>null</code>), or <code>null</code>. */
		IBlackBerryTabletSDKDescriptor getSDKDescriptor(IProject project);

		void setHostConfiguration(BlackBerryTabletHostConfiguration hostConfig);

		void setRegistry(IRegistry registry);

		void setSigningCredentialsRegistry(ISigningCredentialsProviderRegistry signingCredentialsRegistry);

		/** A provider that can list all of its valid SDKs. */
		interface Extension1 extends IProvider {
			Iterable<IBlackBerryTabletSDKDescriptor> getValidSDKs();
		}
	}

	/** The SDKs of all registered providers. */
	interface IRegistry {
		/**
		 * Shared registry, set up when this interface is first initialised.
		 */
		IRegistry INSTANCE = SDKRegistry.INSTANCE;

		/**
		 * The SDK of the kind (any kind for <code>null</code>) that the project builds with (the
		 * workspace's for <code>null</code>), or <code>null</code>.
		 */
		IBlackBerryTabletSDKDescriptor getSDK(ISDKKind kind, IProject project);

		/** Tells the registry that the SDKs of a provider have changed. */
		void providerChanged(IProvider provider);
	}
}
