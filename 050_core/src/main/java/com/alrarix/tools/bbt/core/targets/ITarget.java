package com.alrarix.tools.bbt.core.targets;

/**
 * A device or simulator that applications are deployed to.
 */
public interface ITarget {

	/** The name the user gave the target. */
	String getName();

	/** A stable identifier of the target. */
	String getId();

	/** The address the target is reached at. */
	String getHostname();

	/** The credentials of the target, or <code>null</code> when none are known. */
	ITargetCredentials getCredentials();
}
