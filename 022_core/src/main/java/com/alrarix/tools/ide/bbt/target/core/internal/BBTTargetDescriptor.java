package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.TargetConnectionStatus;
import com.alrarix.tools.bbt.core.targets.TargetType;
import com.alrarix.tools.bbt.internal.core.targets.credentials.ITargetCredentialsProviderRegistry;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Represents BBT targets.
 */
public class BBTTargetDescriptor extends QconnTargetDescriptor implements ITarget {

    /**
     * All three properties share the com.alrarix.tools.ide.target qualifier, and IBBTTargetConstants
     * builds its keys from them.
     */
    public static final QualifiedName BBT_TARGET_ROOT = new QualifiedName("com.alrarix.tools.ide.target", "root"); //$NON-NLS-1$ //$NON-NLS-2$

    public static final QualifiedName BBT_TARGET_RTAS_SERVER = new QualifiedName("com.alrarix.tools.ide.target", //$NON-NLS-1$
            "rtasserver"); //$NON-NLS-1$

    public static final QualifiedName BBT_TARGET_RTAS_USER = new QualifiedName("com.alrarix.tools.ide.target", //$NON-NLS-1$
            "rtasuser"); //$NON-NLS-1$

    public static final boolean BBT_TARGET_ROOT_DEFAULT = false;

    /**
     * Defined here only as a constant; getRTASServer returns the stored value or null and never
     * falls back to it.
     */
    public static final String BBT_TARGET_RTAS_SERVER_DEFAULT = "10.65.140.21"; //$NON-NLS-1$

    /**
     * Configure this target as root or not.
     * 
     * @param root <code>true</code> if this target is configured with root
     * permissions, <code>false</code> otherwise.
     */
    public void setRoot(boolean root) {
        getStore().setPersistentProperty(BBT_TARGET_ROOT, Boolean.toString(root));
    }

    public boolean isRoot() {
        String property = getStore().getPersistentProperty(BBT_TARGET_ROOT);
        // A missing property means false; any stored text other than "true", ignoring case, also
        // gives false.
        return property == null ? false : Boolean.valueOf(property);
    }

    public void setRTASServer(String rtasserver) {
        getStore().setPersistentProperty(BBT_TARGET_RTAS_SERVER, rtasserver);
    }

    /**
     * Return the RTAS server name to use.
     * @return RTAS server name, or <code>null</code> if not configured.
     */
    public String getRTASServer() {
        return getStore().getPersistentProperty(BBT_TARGET_RTAS_SERVER);
    }

    public void setRTASUser(String rtasuser) {
        getStore().setPersistentProperty(BBT_TARGET_RTAS_USER, rtasuser);
    }

    public String getRTASUser() {
        return getStore().getPersistentProperty(BBT_TARGET_RTAS_USER);
    }

    /**
     * RTAS server port number.
     * 
     * @return default port for the RTAS server.  Currently always returns 8000.
     */
    public int getRTASPort() {
        // The port is fixed and not persisted.
        return 8000;
    }

    /**
     * Returns the name of the target (Eclipse project name).
     *  @return the name of the target (Eclipse project name).
     */
    public String getName() {
        return getProject().getName();
    }

    /**
     * returns the host name of the target.
     * @return the host name of the target.
     */
    public String getHostname() {
        return getQconnHostName();
    }

    /**
     * Returns the credentials for the target.  
     * @return the credentials for the target.  
     */
    public ITargetCredentials getCredentials() {
        // Credentials are looked up with the fixed argument 0.
        return ITargetCredentialsProviderRegistry.INSTANCE.getCredentials(this, 0);
    }

    /**
     * The target ID.
     * @return the target ID.
     */
    @Override
    public String getId() {
        return getQconnGUID();
    }

    /**
     * Returns the type of the target.
     * @return always {@link TargetType#UNKNOWN}.
     */
    public TargetType getType() {
        return TargetType.UNKNOWN;
    }

    /**
     * Returns the connection status of the target.
     * @return the connection status of the target.
     */
    public TargetConnectionStatus getConnectionStatus() {
        ITargetConnection targetConnection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(getName());
        // A target with no connection registered under its name is reported as disconnected.
        return targetConnection != null && targetConnection.isConnected() ? TargetConnectionStatus.CONNECTED : TargetConnectionStatus.DISCONNECTED;
    }

    /**
     * Sets the host name for this target.
     * @param hostname the host name for this target.
     */
    public void setHostname(String hostname) {
        setQconnHostName(hostname);
    }

}
