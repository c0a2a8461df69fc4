package com.alrarix.tools.ide.target.core.model;

/**
 * Reads a thread element.
 */
public class ThreadHelper {

	/** @return the thread id */
	public static int getTid(ITargetDataElement thread) {
		// A tid that is missing or not an Integer falls back to the element's own id.
		Object tid = thread.getData(IDataKeyList.threadTid);
		return tid instanceof Integer ? (Integer) tid : thread.getID();
	}

	public static String getThreadName(ITargetDataElement thread) {
		return thread.getName();
	}
}
