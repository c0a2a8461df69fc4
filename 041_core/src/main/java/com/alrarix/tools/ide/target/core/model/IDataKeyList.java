package com.alrarix.tools.ide.target.core.model;

/**
 * The data keys of a target's system, processes and threads. The children of a system are the
 * data of {@link #sysProcesses}, those of a process the data of {@link #procThreads};
 * {@link #children} names whichever of the two an element has.
 */
public interface IDataKeyList {

	/**
	 * sysProcesses and procThreads are the keys TargetModel treats as child keys; providers
	 * serving either run first in a refresh, since the other keys read the elements these create.
	 */
	public static final DataKey sysProcesses = new DataKey(DataKey.CLASS_SYSTEM, "processes", "ITargetDataElement []", "Processes", true);
	public static final DataKey sysCPU = new DataKey(DataKey.CLASS_SYSTEM, "cpu", "String", "CPU", true);
	public static final DataKey procPid = new DataKey(DataKey.CLASS_PROCESS, "pid", "Integer", "Process ID", true);
	public static final DataKey procThreads = new DataKey(DataKey.CLASS_PROCESS, "threads", "ITargetDataElement []", "Threads", true);
	public static final DataKey threadTid = new DataKey(DataKey.CLASS_THREAD, "tid", "Integer", "Thread ID", true);
	/** The thread's scheduling data: its first byte is the partition the thread runs in. */
	public static final DataKey threadExtSched = new DataKey(DataKey.CLASS_THREAD, "extsched", "Byte []", "Scheduling Partition", true);
	/**
	 * TargetDataElement.resolve turns this key into sysProcesses or procThreads, so no data is
	 * kept under it, except on a thread.
	 */
	public static final DataKey children = new DataKey(DataKey.CLASS_ALL, "children", "ITargetDataElement []", "Children", false);
}
