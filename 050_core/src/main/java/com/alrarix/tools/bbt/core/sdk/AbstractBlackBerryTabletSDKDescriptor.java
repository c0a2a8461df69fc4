package com.alrarix.tools.bbt.core.sdk;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;
import com.alrarix.tools.bbt.internal.core.packaging.BBTXMLContentType;
import com.alrarix.tools.bbt.internal.core.sdk.AbstractSDKTool;
import com.alrarix.tools.utils.DOMUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SDK descriptors. An SDK install describes what it offers (devices, libraries,
 * permissions) in the file {@value #DESCRIPTION_FILE} of its configuration folder; each child
 * element of that file's root is handed to {@link #parseElement(Element)} when the descriptor is
 * made. The SDK is valid when its host folder holds the packager, deploy and signer tools.
 */
public abstract class AbstractBlackBerryTabletSDKDescriptor implements IBlackBerryTabletSDKDescriptor {

	public static final String DESCRIPTION_FILE = "sdk-description.xml"; //$NON-NLS-1$

	protected final BlackBerryTabletHostConfiguration hostConfig;
	protected final ISigningCredentialsProviderRegistry signingCredentialsRegistry;

	/** The permissions the description defines; <code>null</code> when it defines none. */
	protected IPermissionSet permissions;

	private volatile String barPackagerVersion;

	/**
	 * @param sdkConfigPath the folder of the SDK's description, or <code>null</code> for an SDK
	 *        without one
	 */
	protected AbstractBlackBerryTabletSDKDescriptor(BlackBerryTabletHostConfiguration hostConfig, IPath sdkConfigPath,
			ISigningCredentialsProviderRegistry signingCredentialsRegistry) {
		this.hostConfig = hostConfig;
		this.signingCredentialsRegistry = signingCredentialsRegistry;
		if (sdkConfigPath != null) {
			// This runs from the constructor, before any subclass field initialisers. Values that
			// parseElement overrides put in fields with initialisers are overwritten afterwards.
			parseDescription(sdkConfigPath.append(DESCRIPTION_FILE).toFile());
		}
	}

	private void parseDescription(File file) {
		// Having no description file is normal: nothing is parsed and no error is logged.
		if (!file.isFile()) {
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are kept as nodes rather than replaced by their text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws only on fatal
			// ones, so the parser prints nothing itself.
			builder.setErrorHandler(new DefaultHandler());
			for (Element next : DOMUtil.elements(builder.parse(file).getDocumentElement())) {
				// Elements before a failing one stay parsed, since any exception only ends the
				// loop and is logged.
				if (!parseElement(next)) {
					BlackBerryTabletCorePlugin.trace("Unknown element " + next.getNodeName() + " in " + file); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (Exception e) {
			BlackBerryTabletCorePlugin.error("Cannot read the SDK description " + file, e); //$NON-NLS-1$
		}
	}

	/**
	 * Reads one element of the SDK description.
	 *
	 * @return whether the element was understood
	 */
	public boolean parseElement(Element element) {
		return false;
	}

	@Override
	public String getBarPackagerVersion() {
		// A null version is not kept, so an SDK whose packager prints none runs the tool again on
		// each call.
		if (barPackagerVersion == null) {
			barPackagerVersion = getBarPackager().getToolVersion();
		}
		return barPackagerVersion;
	}

	@Override
	public IValidator getValidator() {
		// Each call gives a new validator that checks the install afresh when validate() runs.
		return new IValidator() {
			@Override
			public IStatus validate() {
				IPath base = getBasePath();
				// The host folder is checked before the tools, so only the first problem found is
				// reported.
				if (base == null || !base.toFile().isDirectory()) {
					return BlackBerryTabletCorePlugin.status(IStatus.ERROR,
							"The host folder of the SDK " + getName() + " does not exist: " + base, null); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Tools are checked in this order: packager, deployer, signer.
				for (AbstractSDKTool next : new AbstractSDKTool[] { getBarPackager(), getBarDeployer(), getBarSigner() }) {
					if (!next.getToolFile().isFile()) {
						return BlackBerryTabletCorePlugin.status(IStatus.ERROR,
								"The SDK " + getName() + " is missing its tool " + next.getToolFile(), null); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				return Status.OK_STATUS;
			}
		};
	}

	/** The project's app descriptor, or one to be made at the project's root when it has none. */
	@Override
	public BlackBerryTabletXML getBlackBerryTabletXML(IProject project) {
		if (project == null) {
			return null;
		}
		IFile file = getBBTXMLFile(project);
		// With no descriptor found, the model points at a file of the default name at the project
		// root, which the template fills when loaded.
		BlackBerryTabletXML result = createBlackBerryTabletXML(
				file != null ? file : project.getFile(BBTXMLContentType.DEFAULT_FILE_NAME));
		try {
			result.load();
			return result;
		} catch (CoreException e) {
			BlackBerryTabletCorePlugin.error("Cannot read the app descriptor of " + project.getName(), e); //$NON-NLS-1$
			return null;
		}
	}

	/** The app descriptor a resource stands for: the file itself, or the one in a folder or project. */
	protected IFile getBBTXMLFile(IResource context) {
		switch (context.getType()) {
		case IResource.FILE:
			// A file is taken as the descriptor without checking its name.
			return (IFile) context;
		case IResource.FOLDER:
		case IResource.PROJECT:
			return findBBTXMLFile((IContainer) context);
		default:
			// Other resource types, such as the workspace root, have no descriptor.
			return null;
		}
	}

	/** The app descriptor directly in a folder, or <code>null</code>. */
	protected IFile findBBTXMLFile(IContainer container) {
		// Names are tried in the order of FILE_NAMES, and the first that exists wins.
		for (String name : BBTXMLContentType.FILE_NAMES) {
			IFile file = container.getFile(new Path(name));
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	/** A model of the app descriptor file, not loaded yet. */
	protected abstract BlackBerryTabletXML createBlackBerryTabletXML(IFile xml);
}
