package com.alrarix.tools.bbt.core.targets;

/** Whether the IDE holds a connection to a target. */
public enum TargetConnectionStatus {
	/**
	 * There are only two values: no value stands for a status that is not yet known.
	 */
	CONNECTED, DISCONNECTED
}
