package com.alrarix.tools.ide.target.core.model;

/**
 * Reads a process element.
 */
public class ProcessHelper {

	/** @return the process id */
	public static int getPid(ITargetDataElement process) {
		// Any non-Integer value, null included, falls back to the element's id.
		Object pid = process.getData(IDataKeyList.procPid);
		return pid instanceof Integer ? (Integer) pid : process.getID();
	}

	/** @return the name of the process's program without its folder */
	public static String getShortName(ITargetDataElement process) {
		String name = process.getName();
		// "/usr/bin/ls" gives "ls"; a name without '/' comes back whole, since lastIndexOf gives
		// -1.
		return name == null ? null : name.substring(name.lastIndexOf('/') + 1);
	}
}
