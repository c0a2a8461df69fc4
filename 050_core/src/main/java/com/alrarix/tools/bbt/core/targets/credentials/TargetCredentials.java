package com.alrarix.tools.bbt.core.targets.credentials;

import com.alrarix.tools.bbt.core.targets.ITargetCredentials;

/** Credentials made of a device password. */
public class TargetCredentials implements ITargetCredentials {

	private final String password;

	/**
	 * The password is kept as given, null included.
	 */
	public TargetCredentials(String password) {
		this.password = password;
	}

	@Override
	public String getPassword() {
		return password;
	}
}
