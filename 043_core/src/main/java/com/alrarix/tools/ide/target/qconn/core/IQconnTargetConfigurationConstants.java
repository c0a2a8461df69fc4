package com.alrarix.tools.ide.target.qconn.core;

/**
 * The attributes of a target-agent target's configuration.
 */
public interface IQconnTargetConfigurationConstants {

	/** The host name or address of the target. */
	String HOSTNAME = "com.alrarix.tools.ide.target.qconn.hostname"; //$NON-NLS-1$

	/** The port the target agent listens on (8000 when not set). */
	String PORT = "com.alrarix.tools.ide.target.qconn.port"; //$NON-NLS-1$

	/** The folder on the target for temporary files. */
	String TARGET_TMPDIR = "com.alrarix.tools.ide.target.qconn.tmpdir"; //$NON-NLS-1$
}
