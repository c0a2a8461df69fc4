/*
 * UI job that opens the setup wizard for a newly created project; the generator queues it only for
 * Application projects.
 */
package com.alrarix.tools.bb.project.ui;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.ui.setupwizard.SetupWizardUtil;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class LaunchSetupWizardJob extends UIJob {

	private IProject project;

	public LaunchSetupWizardJob(IProject project) {
		super("Launching Setup Wizard");
		this.project = project;
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		// Open setup wizard
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE
				.getSDK(BBTNativeSDK.KIND, project);
		// The SDK found for this project under the native SDK kind is passed, with the active
		// window's shell, to the wizard helper. Running as a UIJob puts this call on the UI
		// thread.
		SetupWizardUtil.openSetupWizard(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(), sdk, false, false);

		return Status.OK_STATUS;
	}

}
