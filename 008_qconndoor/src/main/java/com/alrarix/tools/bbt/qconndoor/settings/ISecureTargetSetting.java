package com.alrarix.tools.bbt.qconndoor.settings;

/**
 * Where and how to reach a target's secure-connection service.
 */
public interface ISecureTargetSetting {

	String getHostname();

	int getPort();

	/** The protocol version sent in every frame. */
	int getVersion();

	void setVersion(int version);

	/** The device password, or null when none was given. */
	String getDevicePassword();
}
