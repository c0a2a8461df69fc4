package com.alrarix.tools.bbt.ui.sdk;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.ui.setupwizard.SetupWizardUtil;

import org.eclipse.swt.widgets.Shell;

/**
 * The user interface of each SDK: where the user configures it. Every SDK is configured in the
 * SDK setup wizard.
 */
public interface ISDKUIProviderRegistry {

	/**
	 * Each call makes a provider that opens the setup wizard on the SDK it was asked for, passing
	 * true.
	 */
	ISDKUIProviderRegistry INSTANCE = sdk -> (shell, block) -> SetupWizardUtil.openSetupWizard(shell, sdk, true, block);

	ISDKUIProvider getProvider(IBlackBerryTabletSDKDescriptor sdk);

	/** The user interface of one SDK. */
	interface ISDKUIProvider {
		/**
		 * Opens where the user configures the SDK.
		 *
		 * @param block whether the call returns only when the user is done
		 */
		void openSDKConfigurationUI(Shell shell, boolean block);
	}
}
