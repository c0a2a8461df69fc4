package com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.core;

/**
 * Reads named fields from the data of one kind of event.
 */
public interface IDataExtractor {
	/**
	 * @param data the event's data bytes
	 * @param offset where the event's data starts in the array
	 * @return the field, or null when the event has no such field
	 */
	IDataResult getDataResult(String field, byte[] data, int offset, boolean littleEndian);
}
