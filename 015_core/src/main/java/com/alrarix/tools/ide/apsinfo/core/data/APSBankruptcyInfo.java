package com.alrarix.tools.ide.apsinfo.core.data;

import java.util.HashMap;

/**
 * Object holding bankruptcy info for APS.
 */
public class APSBankruptcyInfo {
	/**
	 * Keys for this map. Callers read values back through these same constants, so changing a
	 * string leaves earlier entries unreachable.
	 */
	public static final String NUM_BANKRUPTCIES = "num.bankruptcies"; //$NON-NLS-1$
	public static final String TIME_FIRST_BANKRUPTCY = "time.first.bankruptcy"; //$NON-NLS-1$
	public static final String TIME_LAST_BANKRUPTCY = "time.last.bankruptcy"; //$NON-NLS-1$
	
	/**
	 * Values are boxed Long, Integer, String or arbitrary objects. The type of dflt picks which
	 * getter overload runs.
	 */
	private HashMap infoMap = new HashMap(20);
	
	/**
	 * Returns bankruptcy info for the passed in key as a long.
	 * 
	 * @param info
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public long getApsBankruptcyInfo(String info, long dflt){
		Object val = infoMap.get(info);
		if (val instanceof Number)
			return ((Number)val).longValue();
		return dflt;
	}

	/**
	 * Returns bankruptcy info for the passed in key as an int.
	 * 
	 * @param info
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public int getApsBankruptcyInfo(String info, int dflt){
		Object val = infoMap.get(info);
		if (val instanceof Number)
			return ((Number)val).intValue();
		return dflt;
	}
		
	/**
	 * Returns bankruptcy info for the passed in key as a string.
	 * 
	 * @param info
	 * @param dflt
	 * @return the stored string, or dflt if the key holds no string
	 */
	public String getApsBankruptcyInfo(String info, String dflt){
		Object val = infoMap.get(info);
		if (val instanceof String)
			return ((String)val);
		return dflt;
	}
	
	/**
	 * Returns bankruptcy info for the passed in key.
	 * 
	 * @param info
	 * @param dflt
	 * @return the stored value, or dflt if there is none
	 */
	public Object getApsBankruptcyInfo(String info, Object dflt){		
		Object val = infoMap.get(info);
		if (val != null)
			return val;
		return dflt;
	}
	
	/**
	 * The adders are package-private, so only classes in this package fill the map. Each put
	 * replaces any earlier value for the key.
	 */
	void addApsPartitions(String info, long value){
		infoMap.put(info, new Long(value));
	}
	void addApsPartitions(String info, int value){
		infoMap.put(info, new Integer(value));
	}
	void addApsPartitions(String info, String value){
		infoMap.put(info, new String(value));
	}
	void addApsPartitions(String info, Object value){
		infoMap.put(info, value);
	}
	
	/**
	 * Returns true only when two objects are both APSBankruptcyInfo and
	 * their content are identical. 
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof APSBankruptcyInfo){
			if (o == this)
				return true;
			APSBankruptcyInfo other = (APSBankruptcyInfo)o;
			return (infoMap.equals(other.infoMap));
		}
		return false;
	}
}
