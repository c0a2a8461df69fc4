package com.alrarix.tools.bbt.internal.core.targets.credentials;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.credentials.PersistedTargetCredentialsProvider;

/**
 * Where the jobs get the credentials of a target.
 */
public interface ITargetCredentialsProviderRegistry {

	/** Lets the secure storage ask the user for its master password. */
	int SHOW_UI = 1;

	/** The registry over the credentials kept for the session and in the secure storage. */
	ITargetCredentialsProviderRegistry INSTANCE = new ITargetCredentialsProviderRegistry() {
		@Override
		public ITargetCredentials getCredentials(ITarget target, int flags) {
			// Only the SHOW_UI bit is read and any other bits are ignored. With 0 the secure
			// storage never asks the user for its master password, and the call can return null.
			return PersistedTargetCredentialsProvider.getTargetCredentials(target, (flags & SHOW_UI) != 0);
		}
	};

	/**
	 * @param flags {@link #SHOW_UI} or 0
	 * @return the credentials, or <code>null</code> when none are known
	 */
	ITargetCredentials getCredentials(ITarget target, int flags);
}
