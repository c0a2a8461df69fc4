package com.alrarix.tools.ide.core;

import com.alrarix.tools.ide.core.QnxConfig.InstallData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/** An SDK descriptor read from an install of the QNX configuration. */
public class InstallDataDescriptor implements ISDKDescriptor {

	private final InstallData data;

	public InstallDataDescriptor(InstallData data) {
		this.data = data;
	}

	@Override
	public String getName() {
		return data.getName();
	}

	@Override
	public String getVersion() {
		return data.getVersion();
	}

	@Override
	public IPath getHostPath() {
		// Builds a new Path from the install's folder on each call.
		return new Path(data.getHostDir());
	}

	@Override
	public IPath getTargetPath() {
		return new Path(data.getTargetDir());
	}

	/** QNX_HOST, QNX_TARGET, and PATH with the host's tool folder first. */
	@Override
	public Map<String, String> getSpawnEnvironmentMap() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("QNX_HOST", data.getHostDir()); //$NON-NLS-1$
		result.put("QNX_TARGET", data.getTargetDir()); //$NON-NLS-1$
		// The host's usr/bin in the platform's own separators.
		String tools = getHostPath().append("usr/bin").toOSString(); //$NON-NLS-1$
		String path = System.getenv("PATH"); //$NON-NLS-1$
		// The tool folder goes first so its commands win over same-named ones on the inherited
		// PATH, for example "<host>/usr/bin:/usr/bin". With no PATH set, only the tool folder is
		// used.
		result.put("PATH", (path == null) ? tools : tools + File.pathSeparator + path); //$NON-NLS-1$
		return result;
	}

	@Override
	public List<String> getTargetLibPaths(IProject project) {
		// Every project gets the same shared default list.
		return QNXIdePlugin.DEFAULT_TARGET_LIB_PATHS;
	}
}
