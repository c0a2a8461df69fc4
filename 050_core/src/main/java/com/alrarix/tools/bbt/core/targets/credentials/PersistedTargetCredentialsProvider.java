package com.alrarix.tools.bbt.core.targets.credentials;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.equinox.security.storage.provider.IProviderHints;

/**
 * The credentials of targets by target name: kept for the session, and in the platform's secure
 * storage when asked to persist them.
 */
public final class PersistedTargetCredentialsProvider {

	private static final String NODE = BlackBerryTabletCorePlugin.PLUGIN_ID + "/targets/"; //$NON-NLS-1$
	/**
	 * Credentials are cached by target name. Every read or write of this map, and of the storage,
	 * holds its lock.
	 */
	private static final Map<String, ITargetCredentials> SESSION = new HashMap<String, ITargetCredentials>();

	private PersistedTargetCredentialsProvider() {
	}

	/**
	 * The credentials of a target, from the session or else the secure storage.
	 *
	 * @param showUI whether the secure storage may ask the user for its master password
	 * @return the credentials, or <code>null</code> when none are known
	 */
	public static ITargetCredentials getTargetCredentials(ITarget target, boolean showUI) {
		synchronized (SESSION) {
			ITargetCredentials result = SESSION.get(target.getName());
			if (result == null) {
				try {
					// null options let the storage prompt as usual. Without UI, PROMPT_USER false
					// keeps it from asking for the master password.
					Map<Object, Object> options = showUI ? null
							: new HashMap<Object, Object>(Collections.singletonMap(IProviderHints.PROMPT_USER, Boolean.FALSE)); // the storage adds to it
					// Only a found password is cached, so a miss asks the storage again later, for
					// instance once it can prompt.
					String password = node(SecurePreferencesFactory.open(null, options), target).get("password", null); //$NON-NLS-1$
					if (password != null) {
						result = new TargetCredentials(password);
						SESSION.put(target.getName(), result);
					}
				} catch (IOException | StorageException e) {
					BlackBerryTabletCorePlugin.error("Cannot read the credentials of " + target.getName(), e); //$NON-NLS-1$
				}
			}
			return result;
		}
	}

	/**
	 * Sets the credentials of a target; <code>null</code> forgets them.
	 *
	 * @param persist whether they are also kept in the secure storage
	 */
	public static void setCredentials(ITarget target, ITargetCredentials credentials, boolean persist) {
		synchronized (SESSION) {
			// The session entry changes even when persist is false. The stored entry is then left
			// as it was.
			if (credentials == null) {
				SESSION.remove(target.getName());
			} else {
				SESSION.put(target.getName(), credentials);
			}
			if (!persist) {
				return;
			}
			try {
				ISecurePreferences root = SecurePreferencesFactory.getDefault();
				// Credentials without a password remove the stored node rather than storing null.
				if (credentials == null || credentials.getPassword() == null) {
					node(root, target).removeNode();
				} else {
					node(root, target).put("password", credentials.getPassword(), true); //$NON-NLS-1$
				}
				root.flush();
			} catch (IOException | StorageException e) {
				BlackBerryTabletCorePlugin.error("Cannot keep the credentials of " + target.getName(), e); //$NON-NLS-1$
			}
		}
	}

	private static ISecurePreferences node(ISecurePreferences root, ITarget target) {
		// Entries are keyed by the slash-encoded target name, so a renamed target no longer finds
		// its old entry.
		return root.node(NODE + EncodingUtils.encodeSlashes(target.getName()));
	}
}
