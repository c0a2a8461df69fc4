package com.alrarix.tools.bbt.internal.core.sdk;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Runs one command-line tool of an SDK install: the program
 * <code>&lt;tools folder&gt;/&lt;name&gt;</code> (<code>&lt;name&gt;.bat</code> on Windows) of
 * the SDK's host folder, with the SDK's environment added to this process's. A run gives the
 * lines the tool printed and OK when it exited with 0, else an error with the lines it printed on
 * its error output ("Error: " taken off).
 */
public abstract class AbstractSDKTool {

	private static final String ERROR_PREFIX = "Error: "; //$NON-NLS-1$

	protected final IBlackBerryTabletSDKDescriptor sdk;
	protected final BlackBerryTabletHostConfiguration hostConfig;
	private Map<String, String> spawnEnvironment = Collections.emptyMap();

	protected AbstractSDKTool(IBlackBerryTabletSDKDescriptor sdk, BlackBerryTabletHostConfiguration hostConfig) {
		this.sdk = sdk;
		this.hostConfig = hostConfig;
	}

	/** The name of the tool's program in the tools folder. */
	protected abstract String getToolName();

	/** The environment variables the tool is started with, besides this process's. */
	public void setSpawnEnvironmentVariables(Map<String, String> environment) {
		// The map is copied, so later changes by the caller do not reach the tool.
		spawnEnvironment = environment == null ? Collections.<String, String>emptyMap()
				: new HashMap<String, String>(environment);
	}

	public BlackBerryTabletHostConfiguration getHostConfig() {
		return hostConfig;
	}

	public File getToolFile() {
		// A backslash separator marks Windows, where the tool is a .bat file.
		boolean windows = File.separatorChar == '\\';
		return sdk.getToolsPath().append(getToolName() + (windows ? ".bat" : "")).toFile(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected SDKToolResult run(List<String> arguments, File directory, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, getToolName(), 1);
		File tool = getToolFile();
		if (!tool.isFile()) {
			return new SDKToolResult(BlackBerryTabletCorePlugin.status(IStatus.ERROR,
					"The SDK has no " + getToolName() + " tool: " + tool, null), Collections.<String>emptyList()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List<String> command = new ArrayList<String>();
		command.add(tool.getAbsolutePath());
		command.addAll(arguments);
		BlackBerryTabletCorePlugin.trace(command.toString());
		ProcessBuilder builder = new ProcessBuilder(command);
		// SDK variables replace inherited ones of the same name.
		builder.environment().putAll(spawnEnvironment);
		// When the directory is missing, the tool runs in this process's working directory.
		if (directory != null && directory.isDirectory()) {
			builder.directory(directory);
		}
		List<String> output = Collections.synchronizedList(new ArrayList<String>());
		List<String> errors = Collections.synchronizedList(new ArrayList<String>());
		try {
			Process process = builder.start();
			// Input is closed at once, so a tool that reads input sees its end instead of waiting.
			process.getOutputStream().close();
			// Both streams are drained on their own threads, so the tool cannot stall on a full
			// pipe while we wait.
			Thread out = read(process.getInputStream(), output);
			Thread err = read(process.getErrorStream(), errors);
			// Waiting in 100 ms steps lets a cancel be seen. A cancel destroys the process and
			// returns the lines read so far.
			while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
				if (progress.isCanceled()) {
					process.destroy();
					return new SDKToolResult(Status.CANCEL_STATUS, output);
				}
			}
			// The readers are joined so every line is in before the result is built.
			out.join();
			err.join();
			progress.worked(1);
			return new SDKToolResult(status(process.exitValue(), output, errors), new ArrayList<String>(output));
		} catch (IOException e) {
			return new SDKToolResult(BlackBerryTabletCorePlugin.status(IStatus.ERROR,
					"Cannot run " + tool + ": " + e.getMessage(), e), output); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller, and the run counts as cancelled.
			Thread.currentThread().interrupt();
			return new SDKToolResult(Status.CANCEL_STATUS, output);
		}
	}

	/**
	 * The message is built from the error lines starting with "Error: ", without that prefix.
	 * Failing those, it uses all error lines, or the output when there are none, and failing that,
	 * the exit code. For example, ["Warning: x", "Error: bad key"] gives "bad key".
	 */
	private IStatus status(int exitCode, List<String> output, List<String> errors) {
		if (exitCode == 0) {
			return Status.OK_STATUS;
		}
		StringBuilder message = new StringBuilder();
		for (String next : errors) {
			if (next.startsWith(ERROR_PREFIX)) {
				message.append(message.length() == 0 ? "" : "\n").append(next.substring(ERROR_PREFIX.length())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (message.length() == 0) {
			message.append(String.join("\n", errors.isEmpty() ? output : errors)); //$NON-NLS-1$
		}
		if (message.length() == 0) {
			message.append(getToolName()).append(" ended with exit code ").append(exitCode); //$NON-NLS-1$
		}
		return BlackBerryTabletCorePlugin.status(IStatus.ERROR, message.toString(), null);
	}

	private static Thread read(final InputStream stream, final List<String> lines) {
		Thread thread = new Thread("SDK tool output") { //$NON-NLS-1$
			@Override
			public void run() {
				// The lines are decoded in the platform's default charset.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()))) {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						lines.add(line);
					}
				} catch (IOException e) {
					// the process ended
				}
			}
		};
		// A daemon reader that is left blocked cannot keep the VM running.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
