package com.alrarix.tools.ide.apsinfo.core;

/** Define all of the constants for the adaptive partitioning scheduler API masks etc
 */
public interface IAPSConstants {

	// relating to APS Thread flags
	public static final int THREAD_FLAG_APS_QCRIT_PERM_CRITICAL=0x1;				/* Permanently critical */
	/**
	 * Bit mask values; a thread's flags may combine several with bitwise OR.
	 */
	public static final int THREAD_FLAG_APS_QCRIT_RUNNING_CRITICAL=0x2;				/* Critical while running */
	public static final int THREAD_FLAG_APS_QCRIT_BILL_AS_CRITICAL=0x4;				/* Keep critical billing */
}
