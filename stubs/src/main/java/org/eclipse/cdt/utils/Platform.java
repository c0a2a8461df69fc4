/*
 * Stands in for the part of CDT core that the served jar (io.joern:eclipse-cdt-core) lacks: CDT's
 * platform helper, of which the project calls the bundle look-up. The IDE install puts this class
 * into the wrapped CDT bundle beside the jar's org.eclipse.cdt.utils classes.
 */
package org.eclipse.cdt.utils;

import org.osgi.framework.Bundle;

public final class Platform {
	public static Bundle getBundle(String symbolicName) {
		return org.eclipse.core.runtime.Platform.getBundle(symbolicName);
	}

	private Platform() {
	}
}
