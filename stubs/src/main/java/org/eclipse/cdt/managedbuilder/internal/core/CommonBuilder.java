/*
 * Stand-in for CDT managed build's CommonBuilder, the project builder of managed-build projects
 * (org.eclipse.cdt.managedbuilder.core.genmakebuilder): it runs the builder's make command in the
 * configuration's build folder with the configuration's build environment and the make target of
 * the kind of build (an argument may name another target). For a configuration with managed
 * build on, it first writes the makefile in that folder from the configuration's tools, options
 * and source folders. make's output goes to this process's output; a failed make fails the build
 * with an error marker on the project. Once make has made the configuration's output folder, the
 * C model reopens the project so that it lists the folder and the binaries in it.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICOutputEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.internal.core.envvar.EnvironmentVariableManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CommonBuilder extends IncrementalProjectBuilder {
	public static final String BUILDER_ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";
	/** Build argument: the id of the configuration to build instead of the active one. */
	public static final String ARG_CONFIGURATION_ID = "org.eclipse.cdt.managedbuilder.core.configurationId";
	private static final String PROBLEM_MARKER = "org.eclipse.cdt.core.problem";
	private static final String[] SOURCE_EXTENSIONS = { "c", "cc", "cpp", "cxx", "C" };

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		IConfiguration config = getConfiguration(args);
		if (config != null) {
			String target;
			if (args != null && args.get(IBuilder.BUILD_TARGET_INCREMENTAL) != null) {
				target = args.get(IBuilder.BUILD_TARGET_INCREMENTAL);
			} else if (kind == AUTO_BUILD) {
				if (!isAutoBuildEnabled(config)) {
					return null;
				}
				target = config.getBuilder().getBuildAttribute(IBuilder.BUILD_TARGET_AUTO, "all");
			} else {
				target = config.getBuilder().getBuildAttribute(IBuilder.BUILD_TARGET_INCREMENTAL, "all");
			}
			runBuild(config, target, monitor);
		}
		return null;
	}

	/** @return whether the configuration's builder has automatic build enabled */
	public static boolean isAutoBuildEnabled(IConfiguration config) {
		return Boolean.parseBoolean(config.getBuilder().getBuildAttribute(IBuilder.BUILD_AUTO_ENABLED, "false"));
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		IConfiguration config = getConfiguration(null);
		if (config != null) {
			runBuild(config, config.getBuilder().getBuildAttribute(IBuilder.BUILD_TARGET_CLEAN, "clean"), monitor);
		}
	}

	private IConfiguration getConfiguration(Map<String, String> args) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(getProject(), false);
		if (description == null) {
			return null;
		}
		String id = args == null ? null : args.get(ARG_CONFIGURATION_ID);
		ICConfigurationDescription config = id == null ? description.getActiveConfiguration()
				: description.getConfigurationById(id);
		return ManagedBuildManager.getConfigurationForDescription(config);
	}

	private void runBuild(IConfiguration config, String target, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		ICOutputEntry[] outputs = config.getConfigurationData().getBuildData().getOutputDirectories();
		boolean listed = outputs.length == 0 || project.getWorkspace().getRoot().exists(outputs[0].getFullPath());
		project.deleteMarkers(PROBLEM_MARKER, false, IResource.DEPTH_ZERO);
		try {
			int exit = make(config, target, monitor);
			// Only one marker for the whole failed make here; CDT also runs make's output through
			// error parsers and marks each problem they report.
			if (exit != 0) {
				String message = "make " + target + " failed with exit code " + exit + " for " + config.getName();
				IMarker marker = project.createMarker(PROBLEM_MARKER);
				marker.setAttribute(IMarker.MESSAGE, message);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.managedbuilder.core", message));
			}
		} finally {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			if (!listed) {
				// the C model finds a project's output folders as it opens the project: reopen it on the new one
				CoreModel.getDefault().create(project).close();
			}
		}
	}

	/**
	 * Runs the configuration's make with the target in its build folder (writing the makefile
	 * there first when managed build is on).
	 *
	 * @return make's exit code
	 */
	public static int make(IConfiguration config, String target, IProgressMonitor monitor) throws CoreException {
		IBuilder builder = config.getBuilder();
		IBuildMacroProvider macros = ManagedBuildManager.getBuildMacroProvider();
		File dir = new File(macros.resolveValue(builder.getBuildPath(), "", null,
				IBuildMacroProvider.CONTEXT_CONFIGURATION, config));
		List<String> command = new ArrayList<>(Arrays.asList(builder.getCommand().trim().split("\\s+")));
		if (builder.isParallelBuildOn()) {
			command.add("-j" + Runtime.getRuntime().availableProcessors());
		}
		if (target != null && !target.isBlank()) {
			command.addAll(Arrays.asList(target.trim().split("\\s+")));
		}
		try {
			if (config.isManagedBuildOn()) {
				Files.createDirectories(dir.toPath());
				// Only this one makefile is written here; CDT's managed build also writes
				// subdir.mk, objects.mk and sources.mk beside it.
				Files.write(new File(dir, "makefile").toPath(), makefile(config).getBytes(StandardCharsets.UTF_8));
			}
			ProcessBuilder process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
			process.environment().putAll(getEnvironment(config));
			Process make = process.start();
			try (InputStream output = make.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = output.read(buffer)) >= 0;) {
					// make's output goes to this process's output here; CDT shows it in the
					// project's build console.
					System.out.write(buffer, 0, n);
					if (monitor != null && monitor.isCanceled()) {
						make.destroy();
					}
				}
			}
			System.out.flush();
			return make.waitFor();
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.managedbuilder.core",
					"Cannot run " + command + " in " + dir, e));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CoreException(Status.CANCEL_STATUS);
		}
	}

	/** @return this process's environment with the configuration's build environment over it */
	static Map<String, String> getEnvironment(IConfiguration config) {
		Map<String, String> result = new HashMap<>(System.getenv());
		ICConfigurationDescription description = config instanceof Configuration
				? ((Configuration) config).getConfigurationDescription() : null;
		if (description != null) {
			for (IEnvironmentVariable next : EnvironmentVariableManager.getDefault().getVariables(description, true)) {
				if (next.getOperation() == IEnvironmentVariable.ENVVAR_REMOVE) {
					result.remove(next.getName());
				} else {
					result.put(next.getName(), next.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * The makefile of a managed build: each source file of the source entries compiled to an
	 * object in the build folder with the compiler tool (the one making "o" files) and its option
	 * flags, the objects linked (or archived) into the artifact by the tool making its extension.
	 */
	static String makefile(IConfiguration config) throws CoreException {
		IBuildMacroProvider macros = ManagedBuildManager.getBuildMacroProvider();
		String extension = config.getArtifactExtension();
		String artifact = config.getOutputPrefix(extension) + config.getArtifactName()
				+ (extension.isEmpty() ? "" : "." + extension);
		artifact = macros.resolveValue(artifact, "", null, IBuildMacroProvider.CONTEXT_CONFIGURATION, config);
		ITool compiler = toolMaking(config, "o");
		ITool linker = toolMaking(config, extension);
		StringBuilder rules = new StringBuilder();
		List<String> objects = new ArrayList<>();
		IPath location = config.getOwner().getLocation();
		for (ICSourceEntry entry : config.getSourceEntries()) {
			IPath folder = entry.getFullPath();
			if (folder.segmentCount() > 0 && folder.segment(0).equals(config.getOwner().getName())) {
				folder = folder.removeFirstSegments(1);
			}
			for (File source : sources(location.append(folder).toFile(), new ArrayList<>())) {
				// All objects go straight into the build folder, kept apart by index, e.g.
				// 0_main.o, 1_util.o; CDT mirrors the source folders there instead.
				String object = objects.size() + "_" + source.getName().replaceFirst("\\.[^.]*$", ".o");
				objects.add(object);
				rules.append(object).append(": ").append(source.getPath()).append("\n\t")
						.append(compiler == null ? "cc" : compiler.getToolCommand()).append(flags(config, compiler, false))
						.append(" -c -o $@ $<\n");
			}
		}
		String objectList = String.join(" ", objects);
		// a static library is archived, anything else linked
		String link = extension.equals("a") ? "$(AR) rcs $@ " + objectList
				: (linker == null ? "cc" : linker.getToolCommand()) + flags(config, linker, false) + " -o $@ " + objectList
						+ flags(config, linker, true);
		return macros.resolveValue("# written by the managed build of " + config.getName() + "\nall: " + artifact
				+ "\n\n" + artifact + ": " + objectList + "\n\t" + link + "\n\n" + rules + "\nclean:\n\trm -f "
				+ objectList + " " + artifact + "\n\n.PHONY: all clean\n", "", null,
				IBuildMacroProvider.CONTEXT_CONFIGURATION, config);
	}

	private static ITool toolMaking(IConfiguration config, String extension) {
		for (ITool next : config.getTools()) {
			if (Arrays.asList(next.getOutputsAttribute()).contains(extension)) {
				return next;
			}
		}
		return null;
	}

	/** @param libraries whether the flags of library options (or of the others) are wanted */
	private static String flags(IConfiguration config, ITool tool, boolean libraries) throws CoreException {
		StringBuilder result = new StringBuilder();
		if (tool != null) {
			for (IOption next : tool.getOptions()) {
				try {
					if ((next.getValueType() == IOption.LIBRARIES) == libraries) {
						for (String flag : next.getCommandLine()) {
							result.append(' ').append(flag.contains(" ") ? "'" + flag + "'" : flag);
						}
					}
				} catch (BuildException e) {
					throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.managedbuilder.core",
							e.getMessage(), e));
				}
			}
		}
		return result.toString();
	}

	private static List<File> sources(File folder, List<File> result) {
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File next : files) {
				String name = next.getName();
				if (next.isDirectory() && !name.startsWith(".")) {
					sources(next, result);
				} else if (Arrays.asList(SOURCE_EXTENSIONS).contains(name.substring(name.lastIndexOf('.') + 1))) {
					result.add(next);
				}
			}
		}
		return result;
	}
}
