/*
 * Stand-in for Codan's LaunchModeProblemPreference: the launch modes a problem is checked in; all
 * of them until some are enabled.
 */
package org.eclipse.cdt.codan.core.param;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.cdt.codan.core.model.CheckerLaunchMode;

public class LaunchModeProblemPreference {
	private final Set<CheckerLaunchMode> modes = EnumSet.allOf(CheckerLaunchMode.class);

	/** Makes these the only modes the problem is checked in. */
	public void enableInLaunchModes(CheckerLaunchMode... enabled) {
		modes.clear();
		modes.addAll(Arrays.asList(enabled));
	}

	public boolean isRunningInMode(CheckerLaunchMode mode) {
		return modes.contains(mode);
	}
}
