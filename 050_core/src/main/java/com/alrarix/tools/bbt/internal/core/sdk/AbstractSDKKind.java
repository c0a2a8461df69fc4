package com.alrarix.tools.bbt.internal.core.sdk;

import com.alrarix.tools.bbt.core.sdk.ISDKKind;

/**
 * Base of the SDK kinds: two kinds are equal when their IDs are.
 */
public abstract class AbstractSDKKind implements ISDKKind {

	@Override
	public boolean equals(Object obj) {
		// Equality is by ID alone, across ISDKKind implementations, and hashCode follows it.
		return obj instanceof ISDKKind && getID().equals(((ISDKKind) obj).getID());
	}

	@Override
	public int hashCode() {
		return getID().hashCode();
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
