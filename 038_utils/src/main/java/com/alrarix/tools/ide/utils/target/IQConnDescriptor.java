package com.alrarix.tools.ide.utils.target;

/**
 * Where a target's agent listens, and the name the target goes by.
 */
public interface IQConnDescriptor {

	/** @return the name of the target connection */
	String getTargetName();

	/** @return the host name or address of the target */
	String getHostName();

	/** @return the port of the target agent */
	int getPort();

	/** @return whether the connections to the agent use TCP keep-alive */
	default boolean isKeepAlive() {
		// Implementations that do not override this get connections without keep-alive.
		return false;
	}
}
