package com.alrarix.tools.bbt.qconndoor.settings;

/**
 * Where to reach an RTAS server and how to log in to it.
 */
public interface IRTASSetting {

	String getHostname();

	int getPort();

	/** The authentication method sent in the configuration request. */
	char getAuthMethod();
}
