package com.alrarix.tools.bbt.qconndoor.internal.settings;

import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

public class RTASSetting implements IRTASSetting {

	/** NTLM, the one login the connection speaks. */
	private static final char AUTH_METHOD_NTLM = 1;

	private final String hostname;
	private final int port;

	public RTASSetting(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public char getAuthMethod() {
		return AUTH_METHOD_NTLM;
	}
}
