/*
 * Stands in for CDT core native's EnvironmentReader (not served; the jar of CDT core calls it): the
 * environment of the running IDE, which CDT's build environment starts from.
 */
package org.eclipse.cdt.utils.spawner;

import java.util.Properties;

public final class EnvironmentReader {
	public static Properties getEnvVars() {
		Properties result = new Properties();
		result.putAll(System.getenv());
		return result;
	}

	public static String getEnvVar(String name) {
		return System.getenv(name);
	}

	private EnvironmentReader() {
	}
}
