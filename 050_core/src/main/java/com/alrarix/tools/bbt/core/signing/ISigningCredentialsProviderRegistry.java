package com.alrarix.tools.bbt.core.signing;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;

import java.io.IOException;

import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * The passwords of the developer's signing keystores, kept in the platform's secure storage.
 */
public interface ISigningCredentialsProviderRegistry {

	ISigningCredentialsProviderRegistry INSTANCE = new SecureStorage();

	/** The password of the keystore, or <code>null</code> when none is kept. */
	String getKeystorePassword(String keystorePath);

	/** Keeps the password of a keystore; <code>null</code> forgets it. */
	void setKeystorePassword(String keystorePath, String password);

	/** The registry over the default secure storage. */
	final class SecureStorage implements ISigningCredentialsProviderRegistry {

		private static final String NODE = BlackBerryTabletCorePlugin.PLUGIN_ID + "/signing/"; //$NON-NLS-1$

		private SecureStorage() {
		}

		private static ISecurePreferences node(String keystorePath) {
			// encodeSlashes keeps each keystore path as a single node below NODE. Without it, a
			// path's slashes would open nested nodes.
			return SecurePreferencesFactory.getDefault().node(NODE + EncodingUtils.encodeSlashes(keystorePath));
		}

		@Override
		public String getKeystorePassword(String keystorePath) {
			try {
				return node(keystorePath).get("password", null); //$NON-NLS-1$
			} catch (StorageException e) {
				BlackBerryTabletCorePlugin.error(e);
				return null;
			}
		}

		@Override
		public void setKeystorePassword(String keystorePath, String password) {
			try {
				ISecurePreferences node = node(keystorePath);
				if (password == null) {
					// Removing the whole node leaves nothing kept under the keystore's path.
					node.removeNode();
				} else {
					// The true flag has the storage encrypt the password.
					node.put("password", password, true); //$NON-NLS-1$
				}
				// Flushing writes the change to the storage's file. Without it, the change is only
				// in memory.
				SecurePreferencesFactory.getDefault().flush();
			} catch (StorageException | IOException e) {
				BlackBerryTabletCorePlugin.error(e);
			}
		}
	}
}
