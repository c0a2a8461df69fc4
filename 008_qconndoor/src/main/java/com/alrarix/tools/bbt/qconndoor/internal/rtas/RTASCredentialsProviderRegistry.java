package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the credentials set for each server. They are offered on the first attempt only: once
 * the server refused them, trying them again would only count against the account.
 */
public class RTASCredentialsProviderRegistry implements IRTASCredentialsProviderRegistry {

	private final Map<String, IRTASCredentials> credentials = new HashMap<String, IRTASCredentials>();

	public synchronized void setCredentials(IRTASSetting setting, IRTASCredentials value) {
		credentials.put(key(setting), value);
	}

	/**
	 * From attempt 2 on this is null, which ends the retries; a server without credentials gets
	 * null even on attempt 1.
	 */
	public synchronized IRTASCredentials getCredentials(IRTASSetting setting, int attempt) {
		return attempt == 1 ? credentials.get(key(setting)) : null;
	}

	private static String key(IRTASSetting setting) {
		// Host names are compared as written, so a name and its address, or the same host on
		// another port, need separate entries.
		return setting.getHostname() + ':' + setting.getPort();
	}
}
