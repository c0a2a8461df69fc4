package com.alrarix.tools.bbt.qconndoor.internal.settings;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

public class SecureTargetSetting implements ISecureTargetSetting {

	private final String hostname;
	private final int port;
	private int version;
	private final String devicePassword;

	public SecureTargetSetting(String hostname, int port, int version, String devicePassword) {
		this.hostname = hostname;
		this.port = port;
		this.version = version;
		this.devicePassword = devicePassword;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getDevicePassword() {
		return devicePassword;
	}
}
