package com.alrarix.tools.bbt.core.model;

import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The app descriptor XML of a project (bar-descriptor.xml): its model, its configurations and the
 * permissions the application includes. Subclasses load and save the model; a file that does not
 * exist yet is loaded from a template.
 */
public abstract class BlackBerryTabletXML {

	private final IFile file;
	private final IBlackBerryTabletSDKDescriptor sdk;
	private final InputStream template;
	private Object model;
	private IPermissionSet permissions;

	/**
	 * @param template the document to start from when the file does not exist, or
	 *        <code>null</code> for {@link #getTemplate()}
	 */
	protected BlackBerryTabletXML(IFile file, IBlackBerryTabletSDKDescriptor sdk, InputStream template) {
		this.file = file;
		this.sdk = sdk;
		this.template = template;
	}

	public IFile getFile() {
		return file;
	}

	public IProject getProject() {
		return file.getProject();
	}

	public IBlackBerryTabletSDKDescriptor getSDK() {
		return sdk;
	}

	/** Reads the file, or the template when the file does not exist. */
	public void load() throws CoreException {
		// A template given to the constructor wins over getTemplate(). doLoad is handed one either
		// way and decides whether to use it.
		doLoad(template != null ? template : getTemplate());
	}

	public void save() throws CoreException {
		doSave();
	}

	/** The loaded model, or <code>null</code> before {@link #load()}. */
	public Object getModel() {
		return model;
	}

	protected void setModel(Object model) {
		this.model = model;
	}

	/** The root configuration. */
	public IBBTConfiguration getConfiguration() {
		return doGetConfiguration();
	}

	/** The permissions of the SDK with those the application includes; made on the first call. */
	public IPermissionSet getPermissions() {
		// The set is made once and kept, so all callers share it and its listeners. The SDK hands
		// out a new copy on each call.
		if (permissions == null) {
			permissions = sdk.getPermissions();
		}
		return permissions;
	}

	/**
	 * The template is never null when load() calls this, unless getTemplate() returns null.
	 */
	protected abstract void doLoad(InputStream template) throws CoreException;

	protected abstract void doSave() throws CoreException;

	protected abstract IBBTConfiguration doGetConfiguration();

	/** The document a new descriptor starts from. */
	protected abstract InputStream getTemplate();
}
