package com.alrarix.tools.bbt.core.targets;

/** The kind of a target, where it is known. */
public enum TargetType {
	/**
	 * This is the only constant, so every TargetType value is UNKNOWN.
	 */
	UNKNOWN
}
