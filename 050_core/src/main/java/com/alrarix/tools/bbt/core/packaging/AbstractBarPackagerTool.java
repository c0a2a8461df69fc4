package com.alrarix.tools.bbt.core.packaging;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.internal.core.packaging.BARManifest;
import com.alrarix.tools.bbt.internal.core.sdk.AbstractSDKTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs the SDK's packager, which builds an application package from the app descriptor of a
 * configuration and the assets it is given:
 * <code>-package &lt;bar&gt; [-devMode [-debugToken f]] [-configuration c] [-platformArchitecture a]
 * [-env V=x]... [-arg a]... [-list] &lt;descriptor&gt; [-e &lt;file&gt; &lt;path in package&gt;]...</code>.
 * A development package may run unsigned on a device with a debug token.
 */
public abstract class AbstractBarPackagerTool extends AbstractSDKTool {

	/** What a package is built for. */
	public enum PackagingMethod {
		/** Runs unsigned on a device in development mode. */
		DEVELOPMENT,
		/** Is to be signed and published. */
		RELEASE
	}

	/**
	 * find() is used rather than matches(), so the version may sit anywhere in a line. "Packager
	 * version 1.6.0 build 12" gives "1.6.0".
	 */
	private static final Pattern VERSION = Pattern.compile("version\\s+(\\S+)"); //$NON-NLS-1$

	private IBBTConfiguration configuration;
	/**
	 * Empty until set, so packageArguments adds no -e pairs and getTargetFileMap maps nothing.
	 */
	private List<BBTAsset> assets = Collections.emptyList();
	private String architecture;
	private File debugToken;
	private Map<String, String> environment = Collections.emptyMap();
	private String[] arguments = new String[0];

	protected AbstractBarPackagerTool(IBlackBerryTabletSDKDescriptor sdk, BlackBerryTabletHostConfiguration hostConfig) {
		super(sdk, hostConfig);
	}

	/** The configuration whose descriptor is packaged. */
	public void setConfiguration(IBBTConfiguration configuration) {
		this.configuration = configuration;
	}

	/** The files of the package; without any, the packager takes those the descriptor names. */
	public void setAssets(Iterable<? extends BBTAsset> assets) {
		// The caller's iterable is copied, so later changes to it do not reach this tool. A null
		// iterable throws NullPointerException.
		List<BBTAsset> list = new ArrayList<BBTAsset>();
		for (BBTAsset next : assets) {
			list.add(next);
		}
		this.assets = list;
	}

	/** The CPU the package is built for, such as armle-v7 or x86. */
	public void setPackageArchitecture(String architecture) {
		this.architecture = architecture;
	}

	/** The debug token a development package is authored with, or <code>null</code>. */
	public void setDebugToken(File debugToken) {
		this.debugToken = debugToken;
	}

	/** Environment variables the application is started with. */
	public void setEnvironmentVariables(Map<String, String> environment) {
		// The copy keeps the caller's iteration order, which becomes the order of the -env
		// options.
		this.environment = new LinkedHashMap<String, String>(environment);
	}

	/** Command-line arguments the application is started with. */
	public void setArguments(String[] arguments) {
		// The array is cloned, so the caller may reuse its own array afterwards.
		this.arguments = arguments.clone();
	}

	public SDKToolResult packageBar(String barPath, File workingDirectory, PackagingMethod method,
			IProgressMonitor monitor) {
		return run(packageArguments(barPath, method, false), workingDirectory, monitor);
	}

	/**
	 * Packages as {@link #packageBar} does, listing the files of the package so that
	 * {@link #getTargetFileMap(SDKToolResult)} can tell where each one comes from.
	 */
	public SDKToolResult packageSyncBar(String barPath, File workingDirectory, PackagingMethod method,
			IProgressMonitor monitor) {
		return run(packageArguments(barPath, method, true), workingDirectory, monitor);
	}

	/**
	 * The local file of each file of a package that {@link #packageSyncBar} listed, by its path in
	 * the package; files whose source is not one of the assets are left out.
	 */
	public Map<String, String> getTargetFileMap(SDKToolResult result) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Every asset is tried against every output line. When two assets match one line, the
		// later asset's path wins.
		for (String entry : result.getOutput()) {
			for (BBTAsset next : assets) {
				IPath local = next.getLocalOSPath(configuration);
				String target = next.getTargetPath();
				// An asset needs both paths to be matched, unlike packageArguments, which defaults
				// the target.
				if (local == null || target == null) {
					continue;
				}
				// Matches a line equal to the target or ending in it after a slash. Target
				// "foo.so" matches "lib/foo.so" but not "libfoo.so".
				if (entry.equals(target) || entry.endsWith("/" + target)) { //$NON-NLS-1$
					map.put(entry, local.toOSString());
				} else if (local.toFile().isDirectory() && entry.contains(target + "/")) { //$NON-NLS-1$
					// The rest after the first "target/". Target "assets" and line
					// "native/assets/img/a.png" give "img/a.png", which is looked up under the
					// local folder.
					String inside = entry.substring(entry.indexOf(target + "/") + target.length() + 1); //$NON-NLS-1$
					// A line is only mapped when that file really exists under the local folder.
					if (local.append(inside).toFile().isFile()) {
						map.put(entry, local.append(inside).toOSString());
					}
				}
			}
		}
		return map;
	}

	/** Prints the manifest of a package (the packager's <code>-listManifest</code>). */
	public SDKToolResult parseBarManifest(String barPath, File workingDirectory, IProgressMonitor monitor) {
		return run(Arrays.asList("-listManifest", barPath), workingDirectory, monitor); //$NON-NLS-1$
	}

	/** The attributes of a manifest that {@link #parseBarManifest} printed, each with its first value. */
	public static Map<String, String> parseManifestResult(SDKToolResult result) {
		// Lines are joined with newlines so the manifest is parsed as one text. Only the first
		// value of a repeated attribute is kept.
		BARManifest manifest = new BARManifest(String.join("\n", result.getOutput())); //$NON-NLS-1$
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String name : manifest.getAttributeNames()) {
			map.put(name, manifest.getFirstAttribute(name));
		}
		return map;
	}

	/**
	 * The name the device knows the package's application by: its Package-Name and Package-Id,
	 * or <code>null</code> when the package cannot be read.
	 */
	public String getPackageFullName(File bar) {
		try {
			BARManifest manifest = new BARManifest(bar);
			// Package-Name "com.example.app" and Package-Id "abc" give "com.example.app.abc".
			return manifest.getFirstAttribute("Package-Name") + "." + manifest.getFirstAttribute("Package-Id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (IOException e) {
			// Unreadable packages are logged and give null, never an exception.
			BlackBerryTabletCorePlugin.error("Cannot read the package " + bar, e); //$NON-NLS-1$
			return null;
		}
	}

	/** The version the packager prints for <code>-version</code>, or <code>null</code>. */
	public String getToolVersion() {
		// Runs with no working directory and no progress monitor. Only lines printed on standard
		// output are searched.
		SDKToolResult result = run(Collections.singletonList("-version"), null, null); //$NON-NLS-1$
		for (String line : result.getOutput()) {
			Matcher m = VERSION.matcher(line);
			if (m.find()) {
				return m.group(1);
			}
		}
		return null;
	}

	/**
	 * Order matters: options come first, then -list and the extra arguments, then the descriptor,
	 * and the -e pairs come last.
	 */
	protected List<String> packageArguments(String barPath, PackagingMethod method, boolean list) {
		List<String> args = new ArrayList<String>();
		args.add("-package"); //$NON-NLS-1$
		args.add(barPath);
		if (method == PackagingMethod.DEVELOPMENT) {
			args.add("-devMode"); //$NON-NLS-1$
			// The debug token is only passed with -devMode. A token set for a release package is
			// not used.
			if (debugToken != null) {
				args.addAll(Arrays.asList("-debugToken", debugToken.getAbsolutePath())); //$NON-NLS-1$
			}
		}
		// Only a named configuration is passed. The root has no parent and gets no -configuration
		// option.
		if (configuration != null && configuration.getParent() != null) {
			args.addAll(Arrays.asList("-configuration", configuration.getName())); //$NON-NLS-1$
		}
		if (architecture != null) {
			args.addAll(Arrays.asList("-platformArchitecture", architecture)); //$NON-NLS-1$
		}
		for (Map.Entry<String, String> next : environment.entrySet()) {
			args.addAll(Arrays.asList("-env", next.getKey() + "=" + next.getValue())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (String next : arguments) {
			args.addAll(Arrays.asList("-arg", next)); //$NON-NLS-1$
		}
		if (list) {
			args.add("-list"); //$NON-NLS-1$
		}
		// Subclass options go in after the common ones and before the descriptor.
		args.addAll(getExtraArguments());
		IPath descriptor = null;
		// Without a configuration, or when its descriptor file has no local location, no
		// descriptor path is passed.
		if (configuration != null && configuration.getBlackBerryTabletXML() != null
				&& configuration.getBlackBerryTabletXML().getFile().getLocation() != null) {
			descriptor = configuration.getBlackBerryTabletXML().getFile().getLocation();
			args.add(descriptor.toOSString());
		}
		for (BBTAsset next : assets) {
			IPath local = next.getLocalOSPath(configuration);
			// The descriptor may also be listed as an asset. Skipping it here keeps it from being
			// passed twice.
			if (local != null && !local.equals(descriptor)) {
				// With no target path the asset goes to the package root under its local file
				// name: "/work/app/bin/main" goes in as "main".
				args.addAll(Arrays.asList("-e", local.toOSString(), //$NON-NLS-1$
						next.getTargetPath() == null ? local.lastSegment() : next.getTargetPath()));
			}
		}
		return args;
	}

	/** Options of a packager kind, put before the descriptor. */
	protected List<String> getExtraArguments() {
		return Collections.emptyList();
	}
}
