package com.alrarix.tools.bbt.core.sdk;

/**
 * A kind of SDK (such as the native SDK); SDK providers and descriptors name the kind they serve,
 * and kinds are matched by their ID.
 */
public interface ISDKKind {

	/**
	 * Two kinds with the same ID are the same kind.
	 */
	String getID();

	String getDisplayName();
}
