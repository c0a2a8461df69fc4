package com.alrarix.tools.ide.apsinfo.core.data;

import java.util.HashMap;

/**
 * Object containing APS thread info.
 */
public class APSThreadInfo {
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String INHERITED_ID = "inherited.id"; //$NON-NLS-1$
	public static final String CRITICAL_STATE_FLAGS = "critical.state.flags"; //$NON-NLS-1$
	
	/**
	 * Holds boxed numbers or objects. This class has only long and Object getters.
	 */
	private HashMap threadMap = new HashMap(20);	
	
	/**
	 * Returns APS thread info for the passed in key as a long.
	 * 
	 * @param stat
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public long getApsThreadInfo(String stat, long dflt){
		Object val = threadMap.get(stat);
		if (val instanceof Number)
			return ((Number)val).longValue();
		return dflt;
	}

	/**
	 * Returns APS thread info for the passed in key.
	 * 
	 * @param stat
	 * @param dflt
	 * @return the stored value, or dflt if there is none
	 */
	public Object getApsThreadInfo(String stat, Object dflt){		
		Object val = threadMap.get(stat);
		if (val != null)
			return val;
		return dflt;
	}
	
	/**
	 * Package-private. A repeated key replaces the earlier value.
	 */
	void addApsThreadInfo(String stat, long value){
		threadMap.put(stat, new Long(value));
	}
	void addApsThreadInfo(String stat, Object value){
		threadMap.put(stat, value);
	}
	
	/**
	 * Returns true only when two objects are both APSThreadInfo and its 
	 * content are identical.
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof APSThreadInfo){
			if (o == this)
				return true;
			APSThreadInfo other = (APSThreadInfo)o;
			return (threadMap.equals(other.threadMap));
		}
		return false;
	}
}
