package com.alrarix.tools.ide.apsinfo.core.data;

/**
 * Helper class for APSPartitionInfo, APSPartitionStats and APSPartitionChildren. 
 */
public class APSPartitionHelper {
	
	/**
	 * Returns budget for the passed in partition. 
	 * 
	 * @param info
	 * @return budget
	 */
	public static long getBudget(APSPartitionInfo info) {
		// A missing or non-numeric budget reads as 0.
		return info.getApsPartitions(APSPartitionInfo.BUDGET_CYCLES, 0);
	}

	/**
	 * Returns cycles for the passed in partition. 
	 * 
	 * @param info
	 * @return cycles per ms
	 */
	public static long getCycles(APSPartitionInfo info) {
		// Uses the partition-info key "budget.cycles_per_ms", which is a different key from the
		// stats key of the same constant name.
		return info.getApsPartitions(APSPartitionInfo.CYCLES_PER_MS, 0);
	}

	/**
	 * Returns cycles from the passed in partition stats. 
	 * 
	 * @param stats
	 * @return cycles
	 */
	public static long getCycles(APSPartitionStats stats) {
		return stats.getApsPartitionStats(APSPartitionStats.CYCLES_PER_MS, 0);
	}

	/**
	 * Returns budget in percent for the passed in partition. 
	 * 
	 * @param info
	 * @return budget in percent 
	 */
	public static int getBudgetPercent(APSPartitionInfo info) {
		// The int literal 0 selects the int overload.
		return info.getApsPartitions(APSPartitionInfo.BUDGET_PERCENT, 0);
	}

	/**
	 * Returns children (e.g. processes controlled by the specified APS partition). 
	 * 
	 * @param children
	 * @return children 
	 */
	public static APSElement[] getChildren(APSPartitionChildren children) {
		return children.getChildren();
	}

	/**
	 * Returns critical budget for the passed in partition. 
	 * 
	 * @param info
	 * @return critical budget
	 */
	public static int getCriticalBudget(APSPartitionInfo info) {
		// The int overload narrows a stored Long to its low 32 bits.
		return info.getApsPartitions(APSPartitionInfo.CRITICAL_BUDGET_CYCLES, 0);
	}

	/**
	 * Returns certain flags for the passed in partition. 
	 * 
	 * TODO: add enum for flags
	 * 
	 * @param info
	 * @return flags
	 */
	public static int getFlags(APSPartitionInfo info) {
		return info.getApsPartitions(APSPartitionInfo.PINFO_FLAGS, 0);
	}

	/**
	 * Returns ID for the passed in partition. 
	 * 
	 * @param info
	 * @return id
	 */
	public static int getID(APSPartitionInfo info) {
		// The default -2 differs from getParentID's default of -1, so a missing ID never equals a
		// missing parent ID.
		return info.getApsPartitions(APSPartitionInfo.ID, -2);
	}

	/**
	 * Returns parent ID for the passed in partition. 
	 * 
	 * @param info
	 * @return parent id
	 */
	public static int getParentID(APSPartitionInfo info) {
		// -1 means no parent ID is stored.
		return info.getApsPartitions(APSPartitionInfo.PARENT_ID, -1);
	}
	
	/**
	 * Returns parent name for the passed in partition. 
	 * 
	 * @param info
	 * @return parent name
	 */
	public static String getParentName(APSPartitionInfo info) {
		// Returns "" when the key is absent or holds a non-String value.
		return info.getApsPartitions(APSPartitionInfo.PARENT_NAME, ""); //$NON-NLS-1$;
	}
	
	/**
	 * Returns the name of the passed in partition.
	 * 
	 * @param info
	 * @return name
	 */
	public static String getName(APSPartitionInfo info) {
		return info.getApsPartitions(APSPartitionInfo.PARTITION_NAME, ""); //$NON-NLS-1$;
	}

	/**
	 * Returns the name of the partition from the passed in partition stats.
	 *  
	 * @param stats
	 * @return name
	 */
	public static String getName(APSPartitionStats stats) {
		return stats.getApsPartitionStats(APSPartitionStats.PARTITION_NAME, ""); //$NON-NLS-1$;
	}
	
	/**
	 * Returns notify pid for the passed in partition. 
	 * 
	 * @param info
	 * @return notify pid
	 */
	public static int getNotifyPid(APSPartitionInfo info) {
		// -1 means no notify pid is stored.
		return info.getApsPartitions(APSPartitionInfo.NOTIFY_PID, -1);
	}
	
	/**
	 * Returns notify tid for the passed in partition. 
	 * 
	 * @param info
	 * @return notify tid
	 */
	public static int getNotifyTid(APSPartitionInfo info) {
		return info.getApsPartitions(APSPartitionInfo.NOTIFY_TID, -1);
	}
	
	/**
	 * Returns pid causing the last bankruptcy for the passed in partition. 
	 * 
	 * @param info
	 * @return pid at last bankruptcy
	 */
	public static int getPidAtLastBankruptcy(APSPartitionInfo info) {
		// -1 means no pid is recorded.
		return info.getApsPartitions(APSPartitionInfo.PID_AT_LAST_BANKRUPTCY, -1);
	}
	
	/**
	 * Returns tid causing the last bankruptcy for the passed in partition. 
	 * 
	 * @param info
	 * @return tid at last bankruptcy
	 */
	public static int getTidAtLastBankruptcy(APSPartitionInfo info) {
		return info.getApsPartitions(APSPartitionInfo.TID_AT_LAST_BANKRUPTCY, -1);
	}
	
	/**
	 * Returns runtime in cycles for the passed in partition. 
	 * 
	 * @param stats
	 * @return run time in cycles
	 */
	public static long getRuntimeCycles(APSPartitionStats stats) {
		// The -1L literal selects the long overload, so cycle counts are not narrowed. -1 means no
		// value is stored.
		return stats.getApsPartitionStats(APSPartitionStats.RUN_TIME_CYCLES, -1L);
	}

	/**
	 * Returns runtime in cycles during window 2 for the passed in partition. 
	 * 
	 * @param stats
	 * @return run time in cycles during window 2
	 */
	public static long getRuntimeCycles2(APSPartitionStats stats) {
		// Same -1L convention as getRuntimeCycles.
		return stats.getApsPartitionStats(APSPartitionStats.RUN_TIME_CYCLES_W2, -1L);
	}
	
	/**
	* Returns runtime in cycles during window 3 for the passed in partition. 
	* 
	* @param stats
	* @return run time in cycles during window 3
	*/
	public static long getRuntimeCycles3(APSPartitionStats stats) {
		return stats.getApsPartitionStats(APSPartitionStats.RUN_TIME_CYCLES_W3, -1L);
	}
	
	/**	
	 * Returns critical time in cycles during window 1 for the passed in partition. 
	 * 
	 * @param stats
	 * @return critical time in cycles during window 1
	 */
	public static long getCriticalCycles(APSPartitionStats stats) {
		// -1 means no critical time is stored, which is distinct from a real 0.
		return stats.getApsPartitionStats(APSPartitionStats.CRITICAL_TIME_CYCLES, -1L);
	}
	
	/**	
	 * Returns critical time in cycles during window 2 for the passed in partition. 
	 * 
	 * @param stats
	 * @return critical time in cycles during window 2
	 */
	public static long getCriticalCycles2(APSPartitionStats stats) {
		return stats.getApsPartitionStats(APSPartitionStats.CRITICAL_TIME_CYCLES_W2, -1L);
	}
	
	/**	
	 * Returns critical time in cycles during window 3 for the passed in partition. 
	 * 
	 * @param stats
	 * @return critical time in cycles during window 3
	 */
	public static long getCriticalCycles3(APSPartitionStats stats) {
		return stats.getApsPartitionStats(APSPartitionStats.CRITICAL_TIME_CYCLES_W3, -1L);
	}
	
	/**	
	 * Returns stats flags for the passed in partition. 
	 * 
	 * TODO: find out what this flag is / add enum containing possible flags.
	 * 
	 * @param stats
	 * @return flag 
	 */
	public static int getStatFlags(APSPartitionStats stats) {
		// -1 means the flags are absent, so callers can tell this apart from flags that are all
		// clear.
		return stats.getApsPartitionStats(APSPartitionStats.STATS_FLAGS, -1);
	}
		
	/**	
	 * Returns window size of window 2 for the passed in partition. 
	 * 
	 * @param stats
	 * @return window size
	 */
	public static long getWindowsize2(APSPartitionStats stats) {
		// Returns -1 when no window 2 size is stored.
		return stats.getApsPartitionStats(APSPartitionStats.WINDOW_SIZE2, -1L);
	}
	
	/**	
	 * Returns window size of window 3 for the passed in partition. 
	 * 
	 * @param stats
	 * @return window size
	 */
	public static long getWindowsize3(APSPartitionStats stats) {
		return stats.getApsPartitionStats(APSPartitionStats.WINDOW_SIZE3, -1L);
	}
}
