package com.alrarix.tools.ide.utils.target;

/**
 * A process on a target: its id and the launch service and connection it was started through.
 */
public interface IQNXTargetProcessInfo {

	/** @return the launch service that started the process, or null if none did */
	TargetServiceLaunch getTargetLaunch();

	/** @return the process id on the target */
	int getPid();

	/** @return the connection to the target */
	QConnSocket getQConnSocket();
}
