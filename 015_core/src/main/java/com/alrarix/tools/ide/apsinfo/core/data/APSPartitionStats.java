package com.alrarix.tools.ide.apsinfo.core.data;

import java.util.HashMap;

/**
 * Object holding stats for an APS partition.
 */
public class APSPartitionStats {
	/**
	 * Keys for the stats map. PARTITION_NAME and ID share their strings with APSPartitionInfo, but
	 * the maps are separate.
	 */
	public static final String PARTITION_NAME = "partition.name"; //$NON-NLS-1$;
	public static final String CYCLES_PER_MS = "cycles.per.ms"; //$NON-NLS-1$;
	public static final String RUN_TIME_CYCLES = "run.time.cycles"; //$NON-NLS-1$;
	public static final String CRITICAL_TIME_CYCLES = "critical.time.cycles"; //$NON-NLS-1$;	
	public static final String WINDOW_SIZE2 = "window.size2"; //$NON-NLS-1$;	
	public static final String RUN_TIME_CYCLES_W2 = "run.time.cycles.w2"; //$NON-NLS-1$;
	public static final String CRITICAL_TIME_CYCLES_W2 = "critical.time.cycles.w2"; //$NON-NLS-1$;
	public static final String WINDOW_SIZE3 = "window.size3"; //$NON-NLS-1$;	
	public static final String RUN_TIME_CYCLES_W3 = "run.time.cycles.w3"; //$NON-NLS-1$;
	public static final String CRITICAL_TIME_CYCLES_W3 = "critical.time.cycles.w3"; //$NON-NLS-1$;
	public static final String STATS_FLAGS = "stats.flags"; //$NON-NLS-1$;
	public static final String ID = "id"; //$NON-NLS-1$;	
	
	/**
	 * Holds boxed numbers, Strings or other objects, read back through the typed getters below.
	 */
	private HashMap statMap = new HashMap(20);
	
	/**
	 * Returns APS partition stats for the passed in key as a long.
	 * 
	 * @param stat
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public long getApsPartitionStats(String stat, long dflt){
		Object val = statMap.get(stat);
		if (val instanceof Number)
			return ((Number)val).longValue();
		return dflt;
	}

	/**
	 * Returns APS partition stats for the passed in key as an int.
	 * 
	 * @param stat
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public int getApsPartitionStats(String stat, int dflt){
		Object val = statMap.get(stat);
		if (val instanceof Number)
			return ((Number)val).intValue();
		return dflt;
	}
		
	/**
	 * Returns APS partition stats for the passed in key as a string.
	 * 
	 * @param stat
	 * @param dflt
	 * @return the stored string, or dflt if the key holds no string
	 */
	public String getApsPartitionStats(String stat, String dflt){
		Object val = statMap.get(stat);
		if (val instanceof String)
			return ((String)val);
		return dflt;
	}
	
	/**
	 * Returns APS partition stats for the passed in key.
	 * 
	 * @param stat
	 * @param dflt
	 * @return the stored value, or dflt if there is none
	 */
	public Object getApsPartitionStats(String stat, Object dflt){		
		Object val = statMap.get(stat);
		if (val != null)
			return val;
		return dflt;
	}
	
	/**
	 * Package-private. A repeated key overwrites the earlier value.
	 */
	void addApsPartitionStats(String stat, long value){
		statMap.put(stat, new Long(value));
	}
	void addApsPartitionStats(String stat, int value){
		statMap.put(stat, new Integer(value));
	}
	void addApsPartitionStats(String stat, String value){
		statMap.put(stat, value);
	}
	void addApsPartitionStats(String stat, Object value){
		statMap.put(stat, value);
	}
	
	/**
	 * Returns true only when two objects are both APSPartitionStats and its 
	 * content are identical.
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof APSPartitionStats){
			if (o == this)
				return true;
			APSPartitionStats other = (APSPartitionStats)o;
			return (statMap.equals(other.statMap));
		}
		return false;
	}
}
