package com.alrarix.tools.bbt.qconndoor.settings;

import com.alrarix.tools.bbt.qconndoor.internal.settings.SettingsManager;

import java.util.Collection;

/**
 * Keeps the target and RTAS settings of this process.
 */
public interface ISettingsManager {

	ISettingsManager INSTANCE = new SettingsManager();

	/**
	 * Makes the setting of a target.
	 * @param reuse true to return the setting already kept for this host and port, if any,
	 *        instead of a new one with the given values.
	 */
	ISecureTargetSetting addTargetSetting(String hostname, int port, int version, String devicePassword, boolean reuse);

	/** Adds an RTAS server, tried after those added before it. */
	void addRTASSetting(String hostname, int port);

	/** The RTAS servers in the order they were added; empty when the host decrypts itself. */
	Collection<IRTASSetting> getRTASSettings();
}
