package com.alrarix.tools.bbt.connect;

import com.alrarix.tools.bbt.qconndoor.AbstractQConnDoorCommandLine;
import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.util.List;

/**
 * Connect establishes a connection between a BlackBerry device and a host.
 */
public class Connect extends AbstractQConnDoorCommandLine {

	/**
	 * Main entry point for the application.
	 * 
	 * @param args command line arguments.
	 */
	public static void main(final String[] args) {
		new Connect("<blackberry-connect>", null).run(args);
	}

	/**
	 * Creates a new <code>connect<code> command line instance.
	 * 
	 * @param identifier identifier for the command name.
	 * @param additionalOptions additional custom options to be parsed by the command.
	 */
	public Connect(final String identifier, final List<Option> additionalOptions) {
		super(identifier, additionalOptions);
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.AbstractQConnDoorCommandLine#createConnection()
	 */
	@Override
	public void createConnection() throws Exception {
		// Only targetHost, targetVersion and password are read here; parseInt throws
		// NumberFormatException if targetVersion is missing digits, aborting before any connection
		// is attempted. Port 4455 is fixed and not taken from the options.
		final ISecureTargetSetting tset = ISettingsManager.INSTANCE.addTargetSetting(getOptions().get("targetHost").getValue(), QCONNDOOR_PORT, Integer.parseInt(getOptions().get("targetVersion").getValue()), getOptions().get("password").getValue(), false);
		// The key is loaded after the target setting is registered, so a failure here leaves that
		// setting already added.
		final byte[] key = loadSSHKey();

		IConnectionRegistry.INSTANCE.createConnectionToTarget(tset, key, true);
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.AbstractQConnDoorCommandLine#isPasswordOptional()
	 */
	@Override
	public boolean isPasswordOptional() {
		// Allows the command to run without a password option, so the value passed on may be
		// absent.
		return true;
	}
}
