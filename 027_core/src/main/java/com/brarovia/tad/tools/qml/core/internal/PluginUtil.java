/*
 * Builds a path under the QNX target root by plain string concatenation, and fails with a plugin
 * error when no root is found.
 */
package com.brarovia.tad.tools.qml.core.internal;

import com.alrarix.tools.ide.core.QNXIdePlugin;

public class PluginUtil {
	public static String getQNXTargetFile(String targetFilePath) {
		String qnxTarget = QNXIdePlugin.getQnxTarget(null);
		if (qnxTarget == null) {
			throw QMLCorePlugin.error("Cannot find QNX Target root file path");
		}
		return qnxTarget + targetFilePath;
	}
}
