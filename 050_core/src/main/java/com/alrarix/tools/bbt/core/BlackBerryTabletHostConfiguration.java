package com.alrarix.tools.bbt.core;

import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.tools.ide.core.QnxConfig;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Where this machine keeps the SDK settings: the QNX configuration folder that lists the installed
 * SDKs (the same folder {@link QnxConfig} reads) and the user's folder of tool data (keys, debug
 * tokens), which the command-line packagers use too.
 */
public class BlackBerryTabletHostConfiguration {

	/**
	 * The constructor is protected, so a subclass can return other folders.
	 */
	public static final BlackBerryTabletHostConfiguration INSTANCE = new BlackBerryTabletHostConfiguration();

	protected BlackBerryTabletHostConfiguration() {
	}

	/**
	 * The folder named by the environment variable QNX_CONFIGURATION; an empty path when it is not
	 * set, as then no SDK is installed.
	 */
	public IPath getQNXConfigurationPath() {
		String location = System.getenv(QnxConfig.ENV_CONFIGURATION);
		// An empty variable counts as unset and gives Path.EMPTY.
		return (location == null || location.isEmpty()) ? Path.EMPTY : new Path(location);
	}

	/** The user's folder of tool data, made when missing. */
	public IPath getLocalAppDir() {
		return new Path(AbstractPackager.getLocalStorageDir().getAbsolutePath());
	}
}
