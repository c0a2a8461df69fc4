package com.alrarix.tools.bbt.qconndoor;

/**
 * The user name and password that log in to an RTAS server.
 */
public interface IRTASCredentials {

	/**
	 * Offered on the first login attempt only; see RTASCredentialsProviderRegistry.
	 */
	String getUsername();

	String getPassword();
}
