/*
 * Stand-in for CDT managed build's BuildMacroProvider: resolves ${...} in the context of a
 * configuration: the project and configuration macros (ProjName, ProjDirPath, ConfigName),
 * ${workspace_loc:/path}, the configuration's build environment and this process's environment.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class BuildMacroProvider implements IBuildMacroProvider {
	private static final Pattern MACRO = Pattern.compile("\\$\\{([^${}]+)\\}");

	/**
	 * listDelimiter and contextType are ignored here, unlike CDT, which picks the macros that
	 * apply by context type.
	 */
	@Override
	public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException {
		if (value == null) {
			return null;
		}
		IConfiguration config = contextData instanceof IConfiguration ? (IConfiguration) contextData : null;
		Map<String, String> environment = CommonBuilder.getEnvironment(config);
		String result = value;
		// inner references first, so ${workspace_loc:/${ProjName}} works; a value resolves to
		// text without macros, so each pass replaces at least one reference
		for (Matcher m = MACRO.matcher(result); m.find(); m = MACRO.matcher(result)) {
			String macro = m.group(1);
			String resolved = resolve(macro, config, environment);
			if (resolved == null) {
				if (nonexistentMacrosValue == null) {
					throw new BuildMacroException("Unknown build macro: " + macro);
				}
				resolved = nonexistentMacrosValue;
			}
			result = result.substring(0, m.start()) + resolved + result.substring(m.end());
		}
		return result;
	}

	private static String resolve(String macro, IConfiguration config, Map<String, String> environment) {
		IResource project = config == null ? null : config.getOwner();
		switch (macro) {
		case "ProjName":
			return project == null ? null : project.getName();
		case "ProjDirPath":
			return project == null || project.getLocation() == null ? null : project.getLocation().toString();
		case "ConfigName":
			return config == null ? null : config.getName();
		// CDT knows more built-in macros than these three, such as WorkspaceDirPath.
		default:
			if (macro.startsWith("workspace_loc")) {
				return workspaceLocation(macro.length() > 14 ? macro.substring(14) : "/");
			}
			return environment.get(macro);
		}
	}

	private static String workspaceLocation(String path) {
		if (path.startsWith("/") && new Path(path).segmentCount() == 0) {
			IPath root = ResourcesPlugin.getWorkspace().getRoot().getLocation();
			return root == null ? null : root.toString();
		}
		IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		return member == null || member.getLocation() == null ? null : member.getLocation().toString();
	}
}
