package com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.core;

/**
 * A field read from event data: a type tag and the value.
 */
public interface IDataResult {
	/** getData holds a String. */
	int TYPE_STRING = 1;

	int getType();

	Object getData();
}
