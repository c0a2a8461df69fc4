package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.targets.ITarget;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * Provides and records rimnet credentials for targets
 */
public class RIMNETCredentialsProvider {

	private static final String RIMNET_CREDENTIALS_KEY = "/rimnet/";

	public static final RIMNETCredentialsProvider INSTANCE = new RIMNETCredentialsProvider();

	/**
	 * Session cache keyed by target; also serves as the lock for both reads and writes.
	 */
	private final Map<ITarget, String> credentials = new HashMap<ITarget, String>();

	private RIMNETCredentialsProvider() {
		// no external instantiation
	}

	/**
	 * Caches the password for the session and also stores it encrypted under "/rimnet/" plus the
	 * target id.
	 */
	public void setCredentials(ITarget target, String password) {
		synchronized (credentials) {
			// record session credentials
			credentials.put(target, password);
			// persist credentials
			ISecurePreferences securePreferences = SecurePreferencesFactory
					.getDefault();
			ISecurePreferences node = securePreferences
					.node(RIMNET_CREDENTIALS_KEY + target.getId());
			try {
				// Storage errors are swallowed, so the in-memory copy still works for this session
				// even if persisting fails.
				node.put("password", password, true);
				securePreferences.flush();
			} catch (StorageException e) {
				// fail silently
			} catch (IOException e) {
				// fail silently
			}
		}
	}

	/**
	 * Get password credentials for a target
	 * 
	 * @param target
	 * @param showUI
	 *            whether or not to show the password challenge UI
	 * @return the password, or null if none is known
	 */
	public String getTargetCredentials(ITarget target, boolean showUI) {
		synchronized (credentials) {
			String password = credentials.get(target);
			// Only a cache miss reaches secure storage; a value found there is not put back into
			// the cache.
			if (password == null) {
				// password is not set in memory, check secure storage
				try {
					Map<String, Boolean> options = null;
					// Without showUI, the store is opened so it won't prompt for its master
					// password, and it may then return nothing.
					if (!showUI) {
						// suppress UI prompts
						options = new HashMap<String, Boolean>(Collections.singletonMap(
								"org.eclipse.equinox.security.storage.promptUser",
								Boolean.FALSE)); // the storage adds to it
					}
					ISecurePreferences securePreferences = SecurePreferencesFactory
							.open(null, options);
					ISecurePreferences node = securePreferences
							.node(RIMNET_CREDENTIALS_KEY + target.getId());

					if (node != null) {
						String secure = null;
						try {
							secure = node.get("password", null);
						} catch (StorageException e) {
							// fail silently
						}
						if (secure != null) {
							password = secure;
						}
					}
				} catch (IOException e) {
					// failed to open secure store, don't remember credentials
				}
			}
			return password;
		}
	}

}
