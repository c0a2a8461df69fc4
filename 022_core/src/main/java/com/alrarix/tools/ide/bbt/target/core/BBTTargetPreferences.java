package com.alrarix.tools.ide.bbt.target.core;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetCore;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This class provides stored preferences and default values for BBT target components.
 * Note: The user override of the SSH key path and the version check setting are
 * persisted in the Eclipse preference store.
 */
public class BBTTargetPreferences {

    /**
     * The stored value is the user's override path; its absence, not an empty string, is what
     * marks the default as in use.
     */
    public static final String BBTOS_TARGET_SSH_KEY_PREF = "BBTOS_TARGET_SSH_KEY_PREF";
    public static final String IGNORE_TARGET_MISMATCH_KEY = "ignoreTargetMismatch"; //$NON-NLS-1$
    public static final boolean IGNORE_TARGET_MISMATCH_DEFAULT = false;
    
    /**
     * Returns the default path to the SSH private key.
     * @return the default SSH private key path, or null if no SDK is available.
     */
    public static String getDefaultSSHKeyPath()
    {
        // Only the SDK of BBTNativeSDK.KIND is consulted; when none is registered there is no
        // default and callers get null.
        IBlackBerryTabletSDKDescriptor descriptor = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, null);
        if(descriptor != null)
        {
            // The default key file is bbt_id_rsa inside the bar signer's local app directory, as
            // an OS-specific path string.
            return descriptor.getBarSigner().getHostConfig().getLocalAppDir().append("bbt_id_rsa").toOSString();
        }
        return null;
    }

    /**
     * Returns whether target versions should be verified, i.e. the inverse of the
     * user preference to ignore target mismatches.
     * @return true if target versions should be verified.
     */
    public static boolean isVerifyVersions() {
        IEclipsePreferences prefs = BBTTargetCore.getDefault().getPreferenceStore();
        // The stored flag means "ignore mismatches", so it is inverted here; with nothing stored,
        // the default false gives verify = true.
        return !prefs.getBoolean(IGNORE_TARGET_MISMATCH_KEY, IGNORE_TARGET_MISMATCH_DEFAULT);
    }
    
    /**
     * Sets whether target versions should be verified; stored as the inverse in the
     * preference to ignore mismatches.
     * @param verify true to verify target versions.
     */
    public static void setVerifyVersions(boolean verify)
    {
        IEclipsePreferences prefs = BBTTargetCore.getDefault().getPreferenceStore();
        // Stored inverted to match isVerifyVersions; verify=true writes
        // ignoreTargetMismatch=false.
        prefs.putBoolean(IGNORE_TARGET_MISMATCH_KEY, !verify);
        try {
            // Flushing persists the change at once; a failure is only logged and the in-memory
            // value stays set.
            prefs.flush();
        } catch (BackingStoreException e) {
            BBTTargetCore.error(e);
        }
    }
    
    /**
     * Returns the default value for verifying target versions.
     * @return - the default value for verifying target versions.
     */
    public static boolean getVerifyVersionsDefault()
    {
        // Inverts the stored default, so the verify default is true.
        return !IGNORE_TARGET_MISMATCH_DEFAULT;
    }
    
    /**
     * Based on the user's preference setting determines if the user is using the default value
     * for the path to SSH key.  
     * @return true if user is using default NDK value, else false
     */
    public static boolean isUsingDefaultPath() {
        IEclipsePreferences prefs = BBTTargetCore.getDefault().getPreferenceStore();
        String key = prefs.get(BBTOS_TARGET_SSH_KEY_PREF, null);
        // Only a missing key means default; any stored string, even one equal to the default path,
        // counts as an override.
        return (key == null);
    }
    
    /**
     * Returns the currently used path for the SSH private key.  This is the user's overridden
     * value if set, otherwise the default value determined from the BBT config and SDK metadata files.
     * @return  the currently used path for the SSH private key.
     */
    public static String getSSHKeyPath() {
        IEclipsePreferences prefs = BBTTargetCore.getDefault().getPreferenceStore();
        // The default is computed on every call, so it follows the current SDK; with no override
        // and no SDK the result is null.
        return prefs.get(BBTOS_TARGET_SSH_KEY_PREF, getDefaultSSHKeyPath());
    }
    
    /**
     * Returns the BBT SSH public key required for RSA authentication.  This is the
     * private key path with the file extension "pub" appended.
     * @return a qualified path to the SSH public key, or null if no key path is available.
     */
    public static String getSSHPublicKeyPath() {
        String keyPath = getSSHKeyPath();
        if (keyPath == null) {
            return null;
        }
        // The public key is the private key path plus ".pub", for example bbt_id_rsa becomes
        // bbt_id_rsa.pub.
        return Path.fromOSString(keyPath).addFileExtension("pub").toOSString();  //$NON-NLS-1$
    }


    /**
     * Sets the BBT SSH private key path.
     * if path is null then remove path to use default path value.
     * @param path the BBT SSH private key path, or null to use the default path.
     */
    public static void setSSHKeyPath(String path) {
        IEclipsePreferences prefs = BBTTargetCore.getDefault().getPreferenceStore();
        if (path == null) {
            // Removing the key rather than storing null is what makes isUsingDefaultPath return
            // true again.
            prefs.remove(BBTOS_TARGET_SSH_KEY_PREF);
        } else {
            prefs.put(BBTOS_TARGET_SSH_KEY_PREF, path);
        }
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            BBTTargetCore.error(e);
        }
    }

}
