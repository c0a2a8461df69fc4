package com.alrarix.tools.ide.apsinfo.core.data;

import java.util.HashMap;

/**
 * Object holding info for APS partitions.
 */
public class APSPartitionInfo {
	/**
	 * These keys belong to the info map only. APSPartitionStats uses some of the same strings in
	 * its own map.
	 */
	public static final String BUDGET_CYCLES = "budget.cycles"; //$NON-NLS-1$;
	public static final String CYCLES_PER_MS = "budget.cycles_per_ms"; //$NON-NLS-1$;
	public static final String CRITICAL_BUDGET_CYCLES = "critical.budget.cycles"; //$NON-NLS-1$;
	public static final String PARTITION_NAME = "partition.name"; //$NON-NLS-1$;
	public static final String PARENT_ID = "parent.id"; //$NON-NLS-1$;
	public static final String PARENT_NAME = "parent.name"; //$NON-NLS-1$;
	public static final String BUDGET_PERCENT = "budget.percent"; //$NON-NLS-1$;
	public static final String NOTIFY_PID = "notify.pid"; //$NON-NLS-1$;
	public static final String NOTIFY_TID = "notify.tid"; //$NON-NLS-1$;
	public static final String PINFO_FLAGS = "pinfo.flags"; //$NON-NLS-1$;
	public static final String PID_AT_LAST_BANKRUPTCY = "pid.at.last.bankruptcy"; //$NON-NLS-1$;
	public static final String TID_AT_LAST_BANKRUPTCY = "tid.at.last.bankruptcy"; //$NON-NLS-1$;
	public static final String ID = "id"; //$NON-NLS-1$;	
	
	/**
	 * Holds boxed numbers, Strings or other objects. The getter is chosen by the type of dflt.
	 */
	private HashMap infoMap = new HashMap(20);
	
	/**
	 * Returns APS partition info for the passed in key as a long.
	 * 
	 * @param info
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public long getApsPartitions(String info, long dflt){
		Object val = infoMap.get(info);
		if (val instanceof Number)
			return ((Number)val).longValue();
		return dflt;
	}

	/**
	 * Returns APS partition info for the passed in key as an int.
	 * 
	 * @param info
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public int getApsPartitions(String info, int dflt){
		Object val = infoMap.get(info);
		if (val instanceof Number)
			return ((Number)val).intValue();
		return dflt;
	}
		
	/**
	 * Returns APS partition info for the passed in key as a string.
	 * 
	 * @param info
	 * @param dflt
	 * @return the stored string, or dflt if the key holds no string
	 */
	public String getApsPartitions(String info, String dflt){
		Object val = infoMap.get(info);
		if (val instanceof String)
			return ((String)val);
		return dflt;
	}
	
	/**
	 * Returns APS partition info for the passed in key.
	 * 
	 * @param info
	 * @param dflt
	 * @return the stored value, or dflt if there is none
	 */
	public Object getApsPartitions(String info, Object dflt){		
		Object val = infoMap.get(info);
		if (val != null)
			return val;
		return dflt;
	}
	
	/**
	 * Package-private adders. A later put for the same key replaces the earlier value.
	 */
	void addApsPartitions(String info, long value){
		infoMap.put(info, new Long(value));
	}
	void addApsPartitions(String info, int value){
		infoMap.put(info, new Integer(value));
	}
	/**
	 * The String is stored as given. Unlike APSBankruptcyInfo, no new String is built.
	 */
	void addApsPartitions(String info, String value){
		infoMap.put(info, value);
	}
	void addApsPartitions(String info, Object value){
		infoMap.put(info, value);
	}
	
	/**
	 * Returns true only when two objects are both APSPartitionInfo and its 
	 * content are identical.
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof APSPartitionInfo){
			if (o == this)
				return true;
			APSPartitionInfo other = (APSPartitionInfo)o;
			return (infoMap.equals(other.infoMap));
		}
		return false;
	}
}
