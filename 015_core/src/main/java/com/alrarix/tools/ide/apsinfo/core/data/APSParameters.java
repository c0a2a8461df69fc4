package com.alrarix.tools.ide.apsinfo.core.data;

import java.util.HashMap;

/**
 * Objects holding parameters for APSs.
 */
public class APSParameters {
	public static final String CYCLES_PER_MS = "cycles.per.ms"; //$NON-NLS-1$;
	public static final String WINDOWSIZE_CYCLES = "windowsize.cycles"; //$NON-NLS-1$;
	public static final String WINDOWSIZE2_CYCLES = "windowsize2.cycles"; //$NON-NLS-1$;
	public static final String WINDOWSIZE3_CYCLES = "windowsize3.cycles"; //$NON-NLS-1$;
	public static final String SECURITY_FLAGS = "security.flags"; //$NON-NLS-1$;
	public static final String BANKRUPTCY_POLICY = "bankruptcy.policy"; //$NON-NLS-1$;
	public static final String NUMBER_OF_PARTITIONS = "number.of.partitions"; //$NON-NLS-1$;
	
	/**
	 * Parameter values keyed by the constants above. Readers choose the long or int overload
	 * through the type of their default.
	 */
	private HashMap paramMap = new HashMap(20);
	
	/**
	 * Returns a certain parameter for APSs for the passed in key as a long.
	 * 
	 * @param param
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public long getApsParameters(String param, long dflt){
		Object val = paramMap.get(param);
		if (val instanceof Number)
			return ((Number)val).longValue();
		return dflt;
	}

	/**
	 * Returns a certain parameter for APSs for the passed in key as an int.
	 * 
	 * @param param
	 * @param dflt
	 * @return the stored number, or dflt if the key holds no number
	 */
	public int getApsParameters(String param, int dflt){
		Object val = paramMap.get(param);
		if (val instanceof Number)
			return ((Number)val).intValue();
		return dflt;
	}
	
	/**
	 * Returns a certain parameter for APSs for the passed in key.
	 * 
	 * @param param
	 * @param dflt
	 * @return the stored value, or dflt if there is none
	 */
	public Object getApsParameters(String param, Object dflt){		
		Object val = paramMap.get(param);
		if (val != null)
			return val;
		return dflt;
	}
	
	/**
	 * Package-private adders. Repeating a key overwrites the previous value.
	 */
	void addApsParameters(String param, long value){
		paramMap.put(param, new Long(value));
	}
	void addApsParameters(String param, int value){
		paramMap.put(param, new Integer(value));
	}
	void addApsParameters(String param, Object  value){
		paramMap.put(param,  value);
	}
	
	/**
	 * Returns true only when two objects are both APSParameters and its 
	 * content are identical.
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof APSParameters){		
			if (o == this)
				return true;
			APSParameters other = (APSParameters)o;
			return (paramMap.equals(other.paramMap));
		}
		return false;
	}
}
