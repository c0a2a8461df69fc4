package com.alrarix.tools.bbt.core.deployment;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.internal.core.sdk.AbstractSDKTool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Runs the SDK's deploy tool (<code>deploy</code>) against a target: the target's address and
 * password are passed as <code>-device</code> and <code>-password</code>; the device's answers
 * come back one "name::value" (or "name:type:value") a line.
 */
public class BarDeployerTool extends AbstractSDKTool {

	public static final String TOOL_NAME = "deploy"; //$NON-NLS-1$

	/** What a deployment does, in the order given. */
	public enum DeploymentMethod {
		TERMINATE("-terminateApp"), //$NON-NLS-1$
		UNINSTALL("-uninstallApp"), //$NON-NLS-1$
		INSTALL("-installApp"), //$NON-NLS-1$
		LAUNCH("-launchApp"), //$NON-NLS-1$
		/** The launched application is held stopped until the IDE releases it. */
		HOLD("-holdApp"); //$NON-NLS-1$

		private final String option;

		DeploymentMethod(String option) {
			this.option = option;
		}
	}

	/**
	 * Matches "devicepin::0x1a2b" (name "devicepin", value "0x1a2b") and "result:s:true". The
	 * value is the rest of the line, so "a::b:c" gives "b:c".
	 */
	private static final Pattern LINE = Pattern.compile("([\\w-]+):[a-z]?:(.*)"); //$NON-NLS-1$

	public BarDeployerTool(IBlackBerryTabletSDKDescriptor sdk, BlackBerryTabletHostConfiguration hostConfig) {
		super(sdk, hostConfig);
	}

	@Override
	protected String getToolName() {
		return TOOL_NAME;
	}

	/**
	 * Deploys a package to a target.
	 *
	 * @param debugHost the address the application's debugger connects back to, or <code>null</code>
	 * @param assetMap the local file of each file of the package for an incremental install (path in
	 *        the package to local path), or <code>null</code> for a full install
	 */
	public SDKToolResult deploy(String barPath, String debugHost, ITarget target, Map<String, String> assetMap,
			Collection<DeploymentMethod> methods, IProgressMonitor monitor) {
		List<String> args = new ArrayList<String>();
		// Options are passed in the collection's iteration order.
		for (DeploymentMethod next : methods) {
			args.add(next.option);
		}
		args.addAll(Arrays.asList("-package", barPath)); //$NON-NLS-1$
		if (debugHost != null) {
			args.addAll(Arrays.asList("-debugHost", debugHost)); //$NON-NLS-1$
		}
		File map = null;
		try {
			if (assetMap != null) {
				// The map file exists only for this run; the finally block deletes it whether the
				// run succeeds or fails.
				map = File.createTempFile("assets", ".map"); //$NON-NLS-1$ //$NON-NLS-2$
				StringBuilder text = new StringBuilder();
				for (Map.Entry<String, String> next : assetMap.entrySet()) {
					// One line a file, e.g. "target_map:res/icon.png=/work/icon.png".
					text.append("target_map:").append(next.getKey()).append('=').append(next.getValue()).append('\n'); //$NON-NLS-1$
				}
				Files.write(map.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
				// Development mode is asked for only with an asset map, that is, for an
				// incremental install.
				args.addAll(Arrays.asList("-devMode", "-assetMap", map.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return run(withTarget(args, target), null, monitor);
		} catch (IOException e) {
			// Only writing the map file throws here; the result then carries the error and no
			// output.
			return new SDKToolResult(BlackBerryTabletCorePlugin.status(IStatus.ERROR,
					e.getMessage(), e), new ArrayList<String>());
		} finally {
			if (map != null) {
				map.delete();
			}
		}
	}

	/** Asks the target for its device information. */
	public SDKToolResult listDeviceInfo(ITarget target) throws CoreException {
		// A mutable copy, because withTarget appends to the list; a List.of list would throw
		// UnsupportedOperationException.
		return run(withTarget(new ArrayList<String>(List.of("-listDeviceInfo")), target), null, null); //$NON-NLS-1$
	}

	public void terminateApp(String packageFullName, ITarget target) throws CoreException {
		appCommand("-terminateApp", packageFullName, target); //$NON-NLS-1$
	}

	public boolean isAppRunning(String packageFullName, ITarget target) throws CoreException {
		// A missing result, or any value but "true", counts as not running.
		return "true".equalsIgnoreCase(values(appCommand("-isAppRunning", packageFullName, target)).get("result")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The exit code of the application's last run. */
	public int getExitCode(String packageFullName, ITarget target) throws CoreException {
		String code = values(appCommand("-getExitCode", packageFullName, target)).get("result"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// A missing result (NullPointerException) or one that is not a number
			// (NumberFormatException) both end in the CoreException below.
			return Integer.parseInt(code.trim());
		} catch (RuntimeException e) {
			throw new CoreException(BlackBerryTabletCorePlugin.status(IStatus.ERROR,
					"The device gave no exit code for " + packageFullName, e)); //$NON-NLS-1$
		}
	}

	private SDKToolResult appCommand(String command, String packageFullName, ITarget target) throws CoreException {
		SDKToolResult result = run(withTarget(new ArrayList<String>(List.of(command, "-packageFullName", packageFullName)), //$NON-NLS-1$
				target), null, null);
		// A failed run throws, so callers only ever see successful results.
		if (!result.getStatus().isOK()) {
			throw new CoreException(result.getStatus());
		}
		return result;
	}

	private static List<String> withTarget(List<String> args, ITarget target) {
		args.addAll(Arrays.asList("-device", target.getHostname())); //$NON-NLS-1$
		// The password is passed only when the target has credentials with a password.
		if (target.getCredentials() != null && target.getCredentials().getPassword() != null) {
			args.addAll(Arrays.asList("-password", target.getCredentials().getPassword())); //$NON-NLS-1$
		}
		return args;
	}

	/** The "name::value" lines of a run by name; a repeated name keeps its first value. */
	static Map<String, String> values(SDKToolResult result) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String line : result.getOutput()) {
			Matcher m = LINE.matcher(line.trim());
			// Lines that don't match are skipped; the first value of a repeated name wins.
			if (m.matches() && !values.containsKey(m.group(1))) {
				values.put(m.group(1), m.group(2).trim());
			}
		}
		return values;
	}

	public static DeviceInfo parseDeviceInfoResult(SDKToolResult result) {
		return new DeviceInfo(values(result));
	}

	/** The process ID a launch reports (a "pid::" or numeric "result::" line), or -1. */
	public static int parseLaunchResultForPID(SDKToolResult result) {
		Map<String, String> values = values(result);
		// "pid" is tried before "result", so "pid::412" wins over "result::7"; a non-numeric
		// "result::true" gives -1.
		for (String name : new String[] { "pid", "result" }) { //$NON-NLS-1$ //$NON-NLS-2$
			String value = values.get(name);
			if (value != null && value.matches("\\d+")) { //$NON-NLS-1$
				return Integer.parseInt(value);
			}
		}
		return -1;
	}
}
