/*
 * Adapts the generic SDK descriptors from the IDE registry into native-kind tablet SDK
 * descriptors. Each one is built on demand and cached per generic descriptor, and project lookups
 * and the valid-SDK list both go through that cache. A listener registered at construction tells
 * the tablet registry this provider changed and empties the cache whenever the IDE's SDK set
 * changes, so later lookups rebuild descriptors. The nested descriptor creates packaging,
 * deployment and signing tools that run with the SDK's spawn environment, and locates the bar
 * descriptor XML through the project's C source entries.
 */
package com.alrarix.tools.ide.bbt.internal.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;
import com.alrarix.tools.bbt.internal.core.packaging.NativeBarPackagerTool;
import com.alrarix.tools.bbt.internal.core.utils.BlackberryTabletSDKUtils;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.bbt.internal.core.model.AppDescriptorBlackBerryTabletXML;
import com.alrarix.tools.ide.core.ISDKDescriptor;

import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

public class BBTNativeSDKProvider extends AbstractBBTSDKProvider implements
		IBlackBerryTabletSDKDescriptor.IProvider.Extension1 {

	/**
	 * Cache keyed by the generic descriptor; every read and write locks the map itself, including
	 * the clear done by the SDK-change listener.
	 */
	private final Map<ISDKDescriptor, IBlackBerryTabletSDKDescriptor> descriptors = Maps.newHashMap();

	public BBTNativeSDKProvider() {
		ISDKDescriptor.IRegistry.INSTANCE.addSDKChangedListener(new ISDKDescriptor.ISDKChangedListener() {
			public void sdkChanged(ISDKDescriptor.SDKChangedEvent event) {
				IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.providerChanged(BBTNativeSDKProvider.this);
				synchronized (descriptors) {
					// After this, the next lookup for any SDK builds a fresh descriptor.
					descriptors.clear();
				}
			}
		});
	}

	public ISDKKind getPlatformKind() {
		return BBTNativeSDK.KIND;
	}

	public IBlackBerryTabletSDKDescriptor getSDKDescriptor(IProject project) {
		IBlackBerryTabletSDKDescriptor result = null;
		try {
			// Because && binds tighter than ||, a null project skips every check and goes straight
			// to the registry, while a non-null one must have the tablet nature, exist, be open
			// and carry the C nature, or the result stays null.
			if(project == null || BBTProjectNature.hasNature(project) && project.exists() && project.isOpen() && project.hasNature("org.eclipse.cdt.core.cnature")) {
				ISDKDescriptor sdp = ISDKDescriptor.IRegistry.INSTANCE.getSDK(project);
				if(sdp != null) {
					result = this.getBBTDescriptor(sdp);
				}
			}
		} catch (CoreException e) {
			//failed to test for the cnature
			BBTCorePlugin.error("Failed to test c nature for project "+project.getName(), e);
		}
		return result;
	}

	public Iterable<IBlackBerryTabletSDKDescriptor> getValidSDKs() {
		final ImmutableList.Builder<IBlackBerryTabletSDKDescriptor> result = ImmutableList.builder();
		for(ISDKDescriptor sdp: ISDKDescriptor.IRegistry.INSTANCE.getSDKs()) {
			final IBlackBerryTabletSDKDescriptor bbt = this.getBBTDescriptor(sdp);
			// Every registered SDK gets a cached descriptor, including those that fail validation
			// and are left out of the list.
			if(bbt.getValidator().validate().isOK())
				result.add(bbt);
		}
		return result.build();
	}

	private IBlackBerryTabletSDKDescriptor getBBTDescriptor(final ISDKDescriptor sdp) {
		IBlackBerryTabletSDKDescriptor result;
		synchronized(this.descriptors) {
			result = this.descriptors.get(sdp);
		}
		// On a miss the descriptor is built outside the lock and the map is checked again; if
		// another thread stored one meanwhile, that one is returned and the new instance is
		// dropped, so all callers share one descriptor per SDK.
		if(result == null) {
			IPath sdkDescriptorPath = null;
			// Below 2.0.0 the path stays null and is passed on as null; at 2.0.0 or later a target
			// path a/b/c yields a/b.
			if(BlackberryTabletSDKUtils.isVersionAtLeast(sdp.getVersion(), new Version(2,0,0))) {
				//from 2.0 on, the SDK descriptor is looked up one level above the target path
				sdkDescriptorPath = sdp.getTargetPath().removeLastSegments(1);
			}
			final IBlackBerryTabletSDKDescriptor newSDK = new BBTNativeSDKDescriptor(sdp, this.hostConfig, this.signingCredentialsRegistry, sdkDescriptorPath);
			synchronized(this.descriptors) {
				result = this.descriptors.get(sdp);
				if (result == null) {
					result = newSDK;
					this.descriptors.put(sdp, result);
				}
			}
		}
		return result;
	}

	/**
	 * Descriptor for one generic SDK; it keeps that SDK so each tool it creates gets its spawn
	 * environment, and records the SDK version at construction.
	 */
	private static class BBTNativeSDKDescriptor extends AbstractBBTSDKDescriptor implements IBlackBerryTabletSDKDescriptor.Extension1 {

		private final String targetPlatformVersion;
		private final ISDKDescriptor sdp;

		BBTNativeSDKDescriptor(ISDKDescriptor sdp, BlackBerryTabletHostConfiguration hostConfig,
				ISigningCredentialsProviderRegistry signingCredentialsRegistry, IPath sdkDescriptorPath) {
			super(sdp, hostConfig, signingCredentialsRegistry, sdkDescriptorPath);
			this.sdp = sdp;
			this.targetPlatformVersion = sdp.getVersion();
		}

		public ISDKKind getPlatformKind() {
			return BBTNativeSDK.KIND;
		}

		@Override
		public AbstractBarPackagerTool getBarPackager() {
			final AbstractBarPackagerTool packager = new NativeBarPackagerTool(this, this.hostConfig);
			// Each call returns a new packager; the deployer and signer below follow the same
			// pattern.
			packager.setSpawnEnvironmentVariables(this.sdp.getSpawnEnvironmentMap());
			return packager;
		}

		public BarDeployerTool getBarDeployer() {
			final BarDeployerTool deploy = new BarDeployerTool(this, this.hostConfig);
			deploy.setSpawnEnvironmentVariables(this.sdp.getSpawnEnvironmentMap());
			return deploy;
		}

		@Override
		public BarSignerTool getBarSigner() {
			final BarSignerTool signer = new BarSignerTool(this, this.hostConfig, this.signingCredentialsRegistry);
			signer.setSpawnEnvironmentVariables(this.sdp.getSpawnEnvironmentMap());
			return signer;
		}

		public String getTargetPlatformVersion() {
			return this.targetPlatformVersion;
		}

		@Override
		protected IFile getBBTXMLFile(IResource context) {
			IFile result = null;

			// Resource types other than folder, project and file leave the result null.
			switch (context.getType()) {
			case IResource.FOLDER:
			case IResource.PROJECT: {
				//in the case of folders and projects, validate source
				//entries until we get the bar descriptor

				final IProject project = context.getProject();
				// For a project this path is empty, so every source entry passes the prefix test
				// below.
				final IPath constraint = context.getProjectRelativePath();

				//only source entries lying under the given container are searched
				for (final ICSourceEntry next : MBSUtil.getSourceEntries(project)) {
					if(!constraint.isPrefixOf(next.getFullPath()))
						continue;

					final IResource sourceContainer = project.findMember(next.getFullPath());
					if (!(sourceContainer instanceof IContainer))
						continue;

					result = this.findBBTXMLFile((IContainer) sourceContainer);
					// The first source container holding the descriptor wins, in the order the
					// entries are returned.
					if (result != null)
						break;
				}

				//Finally, check main folder if not found in source entries
				//and if we are validating the whole project
				if (result == null && context == project)
					result = super.getBBTXMLFile(project);

				break;
			}
			case IResource.FILE:
				// A file context is taken as the descriptor itself, without checking its name or
				// contents.
				result = (IFile) context;
				break;
			}

			return result;
		}

		protected BlackBerryTabletXML createBlackBerryTabletXML(IFile xml) {
			return new AppDescriptorBlackBerryTabletXML(xml, this);
		}
	}

}
