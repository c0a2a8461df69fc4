package com.alrarix.tools.ide.core;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * An installed SDK: its name, version, host and target folders and the environment its tools run
 * in. SDKs come from the providers registered on the extension point
 * <code>com.alrarix.tools.ide.core.sdkDescriptorProviders</code>.
 */
public interface ISDKDescriptor {

	String getName();

	String getVersion();

	IPath getHostPath();

	IPath getTargetPath();

	/** The environment variables that the SDK's tools are started with. */
	Map<String, String> getSpawnEnvironmentMap();

	/** The library folders, relative to a CPU folder of the target, that the project links from. */
	List<String> getTargetLibPaths(IProject project);

	/** Supplies SDK descriptors to the registry. */
	interface IProvider {
		/** The SDK the project builds with (the workspace's for <code>null</code>), or <code>null</code>. */
		ISDKDescriptor getSDKDescriptor(IProject project);

		/**
		 * All SDKs this provider knows of.
		 */
		Iterable<ISDKDescriptor> getSDKDescriptors();
	}

	interface ISDKChangedListener {
		void sdkChanged(SDKChangedEvent event);
	}

	/** Tells that the current SDK of the workspace or of a project has changed. */
	final class SDKChangedEvent {
		/**
		 * Only this package creates the event. It carries no data, so listeners ask the registry
		 * again.
		 */
		SDKChangedEvent() {
		}
	}

	/** All SDKs of all registered providers. */
	interface IRegistry {
		/**
		 * The same object as SDKRegistry.INSTANCE.
		 */
		IRegistry INSTANCE = SDKRegistry.INSTANCE;

		/** The first SDK that a provider gives for the project, or <code>null</code>. */
		ISDKDescriptor getSDK(IProject project);

		Iterable<ISDKDescriptor> getSDKs();

		void addSDKChangedListener(ISDKChangedListener listener);
	}
}
