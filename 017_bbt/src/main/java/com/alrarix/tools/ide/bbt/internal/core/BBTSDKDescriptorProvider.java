/*
 * Creates one SDK descriptor, once at construction, for each XML file in the qconfig folder under
 * the host's QNX configuration path that parses as install data. Project lookups lazily pair these
 * descriptors with the installs of the QNX configuration and return the one paired with the
 * project's current install. Each descriptor picks its version from its name or its install data.
 */
package com.alrarix.tools.ide.bbt.internal.core;

import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.core.libraries.ILibraryDescriptorProvider;
import com.alrarix.tools.ide.core.ISDKDescriptor;
import com.alrarix.tools.ide.core.InstallDataDescriptor;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.core.QnxConfig;
import com.alrarix.tools.utils.Adaptables;
import com.alrarix.tools.utils.ExtendedVersion;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class BBTSDKDescriptorProvider implements ISDKDescriptor.IProvider {
	
	/**
	 * Filled only by the constructor; stays empty when the configuration folder or its qconfig
	 * subfolder is missing.
	 */
	private List<ISDKDescriptor> ndks = Lists.newArrayListWithExpectedSize(1);
	/**
	 * Built on the first project lookup and never rebuilt, so installs added to the configuration
	 * afterwards stay unpaired.
	 */
	private Map<QnxConfig.InstallData, BBTSDKDescriptor> ndkToInstallMap;
	
	public BBTSDKDescriptorProvider() {
		String configPath = getQNXConfigurationLocation();
		if (configPath != null) {
			File configDir = new File(configPath);
			if (configDir.exists() && configDir.isDirectory()) {
				configDir = new File(configDir, "qconfig"); //$NON-NLS-1$
				if (configDir.exists() && configDir.isDirectory()) {
					final FilenameFilter filter = new FilenameFilter() {
						@Override
						public boolean accept(File file, String name) {
							return name.endsWith(".xml") ; //$NON-NLS-1$
						}
					};
					
					for (File next : configDir.listFiles(filter)) {
						Object installData = QnxConfig.parseFile(next);
						if (installData instanceof QnxConfig.InstallData) {
							BBTSDKDescriptor desc = new BBTSDKDescriptor((QnxConfig.InstallData) installData);
							ndks.add(desc);
						}
					}
				}
			}
		}
	}

	public ISDKDescriptor getSDKDescriptor(IProject project) {
		// With no descriptors there is nothing to pair, so the map is not built and every lookup
		// yields null.
		if (ndks.isEmpty()) {
			return null;
		} 
		
		if (ndkToInstallMap == null) {
			initNdkToInstallMap();
		}
		
		return ndkToInstallMap.get(QNXIdePlugin.getCurrentInstall(project));
	}

	private void initNdkToInstallMap() {
		ndkToInstallMap = new HashMap<QnxConfig.InstallData, BBTSDKDescriptor>();
		
		List<QnxConfig.InstallData> installs = QNXIdePlugin.getQnxConfig().getInstalls();
		
		for (QnxConfig.InstallData install : installs) {
			for (ISDKDescriptor next : ndks) {
				BBTSDKDescriptor ndk = (BBTSDKDescriptor) next;
				// A descriptor pairs with an install only if host path, target path and name all
				// equal the install's; the first such descriptor is kept.
				if (ndk.getHostPath().toString().equals(install.getHostDir()) &&
						ndk.getTargetPath().toString().equals(install.getTargetDir()) &&
						ndk.getName().equals(install.getName())) {
					ndkToInstallMap.put(install, ndk);
					break;
				}
			}
		}
	}

	public Iterable<ISDKDescriptor> getSDKDescriptors() {
		return Collections.unmodifiableList(ndks);
	}
	
	public String getQNXConfigurationLocation() {
		IPath configPath = BlackBerryTabletHostConfiguration.INSTANCE.getQNXConfigurationPath();
		File configDir = configPath.toFile();
		if (configDir.exists() && configDir.isDirectory()) {
			return configDir.toString();
		}

		return null;
	}
	
	private static class BBTSDKDescriptor extends InstallDataDescriptor {
		
		private String cachedVersion;

		public BBTSDKDescriptor(QnxConfig.InstallData data) {
			super(data);
		}
		
		@Override
		public String getVersion() {
			// Computed once and cached; a null outcome is recomputed on the next call.
			if (cachedVersion == null) {
				String installDataVersion = super.getVersion();
				String nameVersion = null;
				
				Matcher m = AbstractBBTSDKDescriptor.VERSION_PATTERN.matcher(""); //$NON-NLS-1$
				StringTokenizer tokens = new StringTokenizer(getName(), " \t\r\n"); //$NON-NLS-1$
				// Every whitespace-separated token of the name is tested against the pattern, and
				// a later match replaces an earlier one, so the last match wins.
				while (tokens.hasMoreTokens()) {
					m.reset(tokens.nextToken());
					if (m.matches()) {
						nameVersion = m.group();
					}
				}
				
				if (nameVersion == null) {
					cachedVersion = installDataVersion;
				} else {
					ExtendedVersion installDataParsed = ExtendedVersion.parseString(installDataVersion);
					// The install-data version wins only if it parses and has more segments than
					// the name's version; e.g. a two-segment name version against a four-segment
					// install-data version picks the install data, while equal counts pick the
					// name.
					cachedVersion = installDataParsed != null && installDataParsed.getSegmentCount() > ExtendedVersion.parseString(nameVersion).getSegmentCount() ? installDataVersion : nameVersion; 
				}
			}
			
			return cachedVersion;
		}
		
		public List<String> getTargetLibPaths(IProject project) {
			final IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project);
			if(sdk != null) {
				final ILibraryDescriptorProvider provider = Adaptables.adapt(sdk, ILibraryDescriptorProvider.class);
				// Search paths come from adapting the native tablet SDK registered for the
				// project; a project with none gets an empty list.
				return provider.getLibrarySearchPaths();
			}
			
			return Collections.emptyList();
		}
		
	}
}
