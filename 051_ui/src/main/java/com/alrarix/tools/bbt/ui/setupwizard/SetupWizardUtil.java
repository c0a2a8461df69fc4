package com.alrarix.tools.bbt.ui.setupwizard;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the SDK setup wizard, in which the user chooses the SDK install and the keystore that
 * packages are signed with.
 */
public final class SetupWizardUtil {

	private SetupWizardUtil() {
	}

	/**
	 * @param sdk the SDK the user works with, or <code>null</code> when none is found
	 * @param force whether the wizard opens even when the SDK is valid and signing is set up
	 * @param block whether the call returns only when the wizard is closed
	 */
	public static void openSetupWizard(Shell shell, IBlackBerryTabletSDKDescriptor sdk, boolean force, boolean block) {
		// Without force, the wizard opens only when isSetUp is false.
		if (!force && isSetUp(sdk)) {
			return;
		}
		WizardDialog dialog = new WizardDialog(shell, new SetupWizard(sdk));
		// With block false, open returns at once and the wizard stays open.
		dialog.setBlockOnOpen(block);
		dialog.open();
	}

	/**
	 * Set up means an SDK exists, its install validates and its bar signing validates. A null SDK
	 * is never set up.
	 */
	static boolean isSetUp(IBlackBerryTabletSDKDescriptor sdk) {
		return sdk != null && sdk.getValidator().validate().isOK() && sdk.getBarSigner().validateBarSigning().isOK();
	}
}
