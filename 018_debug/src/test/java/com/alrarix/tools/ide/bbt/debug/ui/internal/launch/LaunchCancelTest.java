package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.junit.jupiter.api.Test;

class LaunchCancelTest {

	/** A launch whose target choice is cancelled is marked cancelled, so the platform removes it. */
	@Test
	void cancellingTheTargetChoiceCancelsTheLaunch() throws Exception {
		IProgressMonitor monitor = new NullProgressMonitor();
		// This override throws what the target choice throws when the user cancels it.
		new BBTLaunchConfigurationDelegate() {
			@Override
			protected void checkConnectionStatus(ILaunch launch) {
				throw new OperationCanceledException(); // the user cancels "Select Targets"
			}
		}.launch(null, ILaunchManager.RUN_MODE, null, monitor);
		// The cancellation must show on the monitor. If launch rethrew the exception, this line
		// would never be reached.
		assertTrue(monitor.isCanceled());
	}
}
