package com.alrarix.tools.bbt.core.signing;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.internal.core.sdk.AbstractSDKTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs the SDK's signer (<code>signer</code>): <code>-keystore &lt;file&gt; -storepass &lt;pw&gt;
 * -cskpass &lt;pw&gt; &lt;bar&gt; &lt;alias&gt;</code>. The signing authority's signature is asked
 * for with the alias RDK; the developer's own signature uses the key "author" of the keystore.
 * The keystore's password comes from the signing credentials registry.
 */
public class BarSignerTool extends AbstractSDKTool {

	public static final String TOOL_NAME = "signer"; //$NON-NLS-1$

	/** The workspace setting that names the developer's keystore. */
	public static final String CERTIFICATE_PATH_PREFERENCE = "DEVELOPER_CERTIFICATE_PATH"; //$NON-NLS-1$

	private final ISigningCredentialsProviderRegistry credentials;

	public BarSignerTool(IBlackBerryTabletSDKDescriptor sdk, BlackBerryTabletHostConfiguration hostConfig,
			ISigningCredentialsProviderRegistry credentials) {
		super(sdk, hostConfig);
		this.credentials = credentials;
	}

	@Override
	protected String getToolName() {
		return TOOL_NAME;
	}

	/** Has the signing authority sign the package with its key. */
	public IStatus signWithRIMKey(String barPath, String keystorePath, IProgressMonitor monitor) {
		// The alias is passed as is and is the last argument of the signer.
		return sign(barPath, keystorePath, "RDK", monitor); //$NON-NLS-1$
	}

	/** Signs the package with the developer's own key. */
	public IStatus signWithDeveloperKey(String barPath, String keystorePath, IProgressMonitor monitor) {
		return sign(barPath, keystorePath, "author", monitor); //$NON-NLS-1$
	}

	private IStatus sign(String barPath, String keystorePath, String alias, IProgressMonitor monitor) {
		// With no password kept for this keystore path, the signer is never started.
		String password = credentials.getKeystorePassword(keystorePath);
		if (password == null) {
			return BlackBerryTabletCorePlugin.status(IStatus.ERROR, "No password is kept for the keystore " + keystorePath, null); //$NON-NLS-1$
		}
		// The one kept password is given both as -storepass and as -cskpass.
		List<String> args = new ArrayList<String>(Arrays.asList("-keystore", keystorePath, "-storepass", password, //$NON-NLS-1$ //$NON-NLS-2$
				"-cskpass", password, barPath, alias)); //$NON-NLS-1$
		// Only the status is returned. What the signer printed is dropped.
		return run(args, null, monitor).getStatus();
	}

	/**
	 * OK when a package can be signed: the signer is installed, and the keystore that the
	 * workspace names exists and has its password kept.
	 */
	public IStatus validateBarSigning() {
		if (!getToolFile().isFile()) {
			return BlackBerryTabletCorePlugin.status(IStatus.ERROR, "The SDK has no signer tool: " + getToolFile(), null); //$NON-NLS-1$
		}
		BlackBerryTabletCorePlugin plugin = BlackBerryTabletCorePlugin.getDefault();
		// Without a running plugin the keystore counts as unset.
		String keystore = plugin == null ? "" : plugin.getPreferenceStore().get(CERTIFICATE_PATH_PREFERENCE, ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Checked in order: the signer tool, then the keystore setting and file, then the
		// password. Only the first problem is reported.
		if (keystore.isEmpty() || !new File(keystore).isFile()) {
			return BlackBerryTabletCorePlugin.status(IStatus.ERROR,
					"Signing is not set up: no developer keystore is chosen, or it does not exist.", null); //$NON-NLS-1$
		}
		if (credentials.getKeystorePassword(keystore) == null) {
			return BlackBerryTabletCorePlugin.status(IStatus.ERROR, "Signing is not set up: the keystore password is not kept.", null); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}
}
