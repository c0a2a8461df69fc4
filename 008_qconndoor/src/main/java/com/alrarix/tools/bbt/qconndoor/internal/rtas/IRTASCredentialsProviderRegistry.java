package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

/**
 * The credentials to log in to each RTAS server with.
 */
public interface IRTASCredentialsProviderRegistry {

	/**
	 * One registry for the process: credentials set here serve every connection to the same host
	 * and port.
	 */
	IRTASCredentialsProviderRegistry INSTANCE = new RTASCredentialsProviderRegistry();

	/** Keeps the credentials for the server of the setting (its host and port). */
	void setCredentials(IRTASSetting setting, IRTASCredentials credentials);

	/**
	 * @param attempt the login attempt, from 1.
	 * @return the credentials for this attempt, or null when there are no more to try.
	 */
	IRTASCredentials getCredentials(IRTASSetting setting, int attempt);
}
