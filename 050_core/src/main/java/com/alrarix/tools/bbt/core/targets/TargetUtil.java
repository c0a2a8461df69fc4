package com.alrarix.tools.bbt.core.targets;

import com.alrarix.bbt.bar.BARManifestParser;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.bbt.internal.core.packaging.BARManifest;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Helpers for jobs on targets.
 */
public final class TargetUtil {

	private TargetUtil() {
	}

	/**
	 * The debug token that lets development packages run on the target: the user's debug token
	 * (the packagers' default file) when it names the device's PIN.
	 *
	 * @param deviceInfo what the target reported, or <code>null</code> when it could not be asked
	 * @return the token file, or <code>null</code> when there is none for this device
	 */
	public static File discoverTargetDebugToken(ITarget target, DeviceInfo deviceInfo, IProgressMonitor monitor) {
		String pin = deviceInfo == null ? null : deviceInfo.getDevicePin();
		File token = AbstractPackager.getDefaultDebugToken();
		// When the target could not be asked, or there is no token file, the result is no token,
		// and nothing is read.
		if (pin == null || !token.isFile()) {
			return null;
		}
		try {
			// The PIN is read as hex, with or without 0x, and matched in decimal against the
			// token's Debug-Token-Device-Id values. For example, 0x2FF becomes "767".
			String decimal = String.valueOf(Long.parseLong(pin.replaceFirst("^0[xX]", ""), 16)); //$NON-NLS-1$ //$NON-NLS-2$
			String devices = new BARManifest(token).getFirstAttribute("Debug-Token-Device-Id"); //$NON-NLS-1$
			if (BARManifestParser.splitMultiEntry(devices).contains(decimal)) {
				return token;
			}
			BlackBerryTabletCorePlugin.trace("The debug token " + token + " is not for " + target.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException | NumberFormatException e) {
			BlackBerryTabletCorePlugin.error("Cannot read the debug token " + token, e); //$NON-NLS-1$
		}
		return null;
	}
}
