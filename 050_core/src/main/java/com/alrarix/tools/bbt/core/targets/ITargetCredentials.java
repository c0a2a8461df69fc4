package com.alrarix.tools.bbt.core.targets;

/** What a target is unlocked with. */
public interface ITargetCredentials {

	/** The device password. */
	String getPassword();
}
