// Stand-in for Eclipse CDT's LaunchMessages: the launch messages the project's delegates use.
package org.eclipse.cdt.launch.internal.ui;

public class LaunchMessages {

	/**
	 * Fixed English text here, whereas CDT's class is an NLS bundle loaded from a properties file.
	 */
	public static String CoreFileLaunchDelegate_No_Corefile_selected = "No core file selected"; //$NON-NLS-1$
	public static String CoreFileLaunchDelegate_Corefile_not_readable = "Core file does not exist or is not readable."; //$NON-NLS-1$
}
