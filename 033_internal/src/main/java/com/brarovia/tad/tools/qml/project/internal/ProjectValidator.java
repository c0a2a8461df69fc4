package com.brarovia.tad.tools.qml.project.internal;

import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.DialogPage;

/**
 * The rules for the name of a new QML project, beyond those of the workspace: no white space, a
 * letter first and then only letters and digits (the name becomes the name of the binary and of
 * the application), and no project whose name differs only in case.
 */
public final class ProjectValidator {

	private static final Pattern WHITESPACE = Pattern.compile("\\s"); //$NON-NLS-1$

	/**
	 * The whole name must match: "MyApp2" passes, while "2App", "my_app" and the empty name fail.
	 */
	private static final Pattern PROJECT_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9]*"); //$NON-NLS-1$

	private ProjectValidator() {
	}

	/** Why the name cannot be used, or <code>null</code> when it can. */
	public static String getError(String name) {
		// Checked first, so a name with a space gets this message rather than the general one.
		if (WHITESPACE.matcher(name).find()) {
			return "Project name must not contain white space."; //$NON-NLS-1$
		}
		if (!PROJECT_NAME.matcher(name).matches()) {
			return "Project name must start with a letter and contain only letters and digits."; //$NON-NLS-1$
		}
		for (IProject next : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// "Hello" is refused when "hello" exists. The message names the existing project in
			// its own case.
			if (next.getName().equalsIgnoreCase(name)) {
				return String.format("A project named '%s' already exists.", next.getName()); //$NON-NLS-1$
			}
		}
		return null;
	}

	/** Shows the error of the name on the page, if any; <code>true</code> when the name can be used. */
	public static boolean validateProjectName(String name, DialogPage page) {
		String error = getError(name);
		// A null error clears any message left from an earlier name.
		page.setErrorMessage(error);
		return error == null;
	}
}
