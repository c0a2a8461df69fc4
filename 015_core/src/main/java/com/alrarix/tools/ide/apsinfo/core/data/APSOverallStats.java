package com.alrarix.tools.ide.apsinfo.core.data;

import java.util.HashMap;

/**
 * Object holding overall stats for APS.
 */
public class APSOverallStats {
	public static final String IDLE_CYCLES = "idle.cycles"; //$NON-NLS-1$
	public static final String IDLE_CYCLES_W2 = "idle.cycles.w2"; //$NON-NLS-1$
	public static final String IDLE_CYCLES_W3 = "idle.cycles.w3"; //$NON-NLS-1$
	public static final String ID_AT_LAST_BANKRUPTCY = "id.at.last.bankruptcy"; //$NON-NLS-1$
	public static final String PID_AT_LAST_BANKRUPTCY = "pid.at.last.bankruptcy"; //$NON-NLS-1$
	public static final String TID_AT_LAST_BANKRUPTCY = "tid.at.last.bankruptcy"; //$NON-NLS-1$
	
	/**
	 * Holds boxed numbers or objects keyed by the constants above. This class has no String
	 * getter, so strings come back only through the Object overload.
	 */
	private HashMap statMap = new HashMap(20);
	
	/**
	 * Returns a certain overall stats info for the passed in key as a long.
	 * 
	 * @param stat
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public long getApsOverallStats(String stat, long dflt){
		Object val = statMap.get(stat);
		if (val instanceof Number)
			return ((Number)val).longValue();
		return dflt;
	}

	/**
	 * Returns a certain overall stats info for the passed in key as an int.
	 * 
	 * @param stat
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public int getApsOverallStats(String stat, int dflt){
		Object val = statMap.get(stat);
		if (val instanceof Number)
			return ((Number)val).intValue();
		return dflt;
	}
	
	/**
	 * Returns a certain overall stats info for the passed in key.
	 * 
	 * @param stat
	 * @param dflt
	 * @return the stored value, or dflt if there is none
	 */
	public Object getApsOverallStats(String stat, Object dflt){		
		Object val = statMap.get(stat);
		if (val != null)
			return val;
		return dflt;
	}
	
	/**
	 * The adders are package-private, and a later put for the same key replaces the earlier value.
	 */
	void addApsOverallStats(String stat, long value){
		statMap.put(stat, new Long(value));
	}
	void addApsOverallStats(String stat, int value){
		statMap.put(stat, new Integer(value));
	}
	void addApsOverallStats(String stat, Object  value){
		statMap.put(stat,  value);
	}
	
	/**
	 * Returns true only when two objects are both APSOverallStats and its 
	 * content are identical.
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof APSOverallStats){		
			if (o == this)
				return true;
			APSOverallStats other = (APSOverallStats)o;
			return (statMap.equals(other.statMap));
		}
		return false;
	}
}
