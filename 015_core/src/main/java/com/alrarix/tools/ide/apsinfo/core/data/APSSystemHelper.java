package com.alrarix.tools.ide.apsinfo.core.data;

import com.alrarix.tools.ide.apsinfo.core.IAPSKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;

/**
 * Helper class for the APS system data elements.
 */
public class APSSystemHelper {
	
	/**
	 * Checks if APS is enabled, i.e. whether the target holds APS parameters. 
	 * 
	 *  @param target 
	 */
	public static boolean isAPSEnabled(ITargetDataElement target){
		APSParameters params;
		try {
			// A missing key gives null. Any exception, including a ClassCastException when the
			// stored data is not APSParameters, is caught and reported as false.
			params = (APSParameters) target.getData(IAPSKeyList.apsSystemInfo);
			if (params != null)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns tid of process/thread causing the last bankruptcy.
	 * @param ostats
	 * @return tid causing the last bankruptcy
	 */
	public static int getTID(APSOverallStats ostats) {
		// -1 means no tid is recorded.
		return ostats.getApsOverallStats(APSOverallStats.TID_AT_LAST_BANKRUPTCY, -1);
	}

	/**
	 * Returns pid of process/thread causing the last bankruptcy.
	 * 
	 * @param ostats
	 * @return pid causing the last bankruptcy
	 */
	public static int getPID(APSOverallStats ostats) {
		return ostats.getApsOverallStats(APSOverallStats.PID_AT_LAST_BANKRUPTCY, -1);
	}

	/**
	 * Returns id of temporal partition causing the last bankruptcy.
	 * 
	 * @param ostats
	 * @return id causing the last bankruptcy
	 */
	public static int getID(APSOverallStats ostats) {
		return ostats.getApsOverallStats(APSOverallStats.ID_AT_LAST_BANKRUPTCY, -1);
	}

	/**
	 * Returns number of idle cycles during window 3.
	 * 
	 * @param ostats
	 * @return idle cycles during window 3
	 */
	public static long getIdle3(APSOverallStats ostats) {
		return ostats.getApsOverallStats(APSOverallStats.IDLE_CYCLES_W3, -1L);
	}

	/**
	 * Returns number of idle cycles during window 2.
	 * 
	 * @param ostats
	 * @return idle cycles during window 2
	 */
	public static long getIdle2(APSOverallStats ostats) {
		return ostats.getApsOverallStats(APSOverallStats.IDLE_CYCLES_W2, -1L);
	}
	
	/**
	 * Returns number of idle cycles.
	 * 
	 * @param ostats
	 * @return idle cycles
	 */
	public static long getIdle(APSOverallStats ostats) {
		return ostats.getApsOverallStats(APSOverallStats.IDLE_CYCLES, -1L);
	}

	/**
	 * Returns the number of cycles per millisecond.
	 * @param params 
	 * @return cycles per millisecond
	 */
	public static long getCycles(APSParameters params) {
		// Uses the long overload. -1 means the cycle rate is unknown, so check for it before
		// dividing by this value.
		return params.getApsParameters(APSParameters.CYCLES_PER_MS, -1L);
	}

	/**
	 * Returns number of temporal partitions.
	 * @param params
	 * @return number of temporal partitions
	 */
	public static int getNumPartitions(APSParameters params) {
		// The default 0 means no partitions, not unknown.
		return params.getApsParameters(APSParameters.NUMBER_OF_PARTITIONS, 0);
	}

	/**
	 * Returns the time of the first bankruptcy.
	 * @param binfo
	 * @return time of the first bankruptcy
	 */
	public static long getFirstBankruptcyTime(APSBankruptcyInfo binfo) {
		// The literal -1 is an int, so this calls the int overload. The long result is intValue()
		// widened back to long.
		return binfo.getApsBankruptcyInfo(APSBankruptcyInfo.TIME_FIRST_BANKRUPTCY, -1);				
	}

	/**
	 * Returns the time of the last bankruptcy.
	 * @param binfo
	 * @return time of the last bankruptcy
	 */
	public static long getLastBankruptcyTime(APSBankruptcyInfo binfo) {
		// Like getFirstBankruptcyTime, this uses the int overload through the int literal -1.
		return binfo.getApsBankruptcyInfo(APSBankruptcyInfo.TIME_LAST_BANKRUPTCY, -1);
	}

	/**
	 * Returns the number of bankruptcies the system as a whole encountered so far.
	 * @param binfo
	 * @return number of bankruptcies
	 */
	public static int getNumBankruptcies(APSBankruptcyInfo binfo) {
		// -1 means the count is unknown, which differs from 0 bankruptcies.
		return binfo.getApsBankruptcyInfo(APSBankruptcyInfo.NUM_BANKRUPTCIES, -1);
	}

	/**
	 * Returns the bankruptcy policy, or -1 if it is not known.
	 * 
	 * @param params - APS parameters
	 * @return policy 
	 */
	public static int getBankruptcy(APSParameters params) {
		return params.getApsParameters(APSParameters.BANKRUPTCY_POLICY, -1);		
	}

	/**
	 * Returns the security flags, or -1 if they are not known.
	 * 
	 * @param params - APS parameters
	 * @return flag 
	 */
	public static int getSecurity(APSParameters params) {
		return params.getApsParameters(APSParameters.SECURITY_FLAGS, -1);		
	}

	/**
	 * Returns the length of the third (largest) window in cycles used when APS
	 * calculates your process/threads usage.
	 * @param params - APS parameters
	 * @return length of the third (largest) window 
	 */
	public static long getWindowSize3(APSParameters params) {
		// The -1L default keeps this on the long overload.
		return params.getApsParameters(APSParameters.WINDOWSIZE3_CYCLES, -1L);
	}

	/**
	 * Returns the length of the second (middle) window in cycles used when APS calculates 
	 * your process/threads usage, or -1 if it is not known.
	 * @param params - APS parameters
	 * @return length of the second (middle) window 
	 */
	public static long getWindowSize2(APSParameters params) {
		return params.getApsParameters(APSParameters.WINDOWSIZE2_CYCLES, -1L);
	}

	/**
	 * Returns the length of the first (smallest) budgeting window in cycles 
	 * used when APS calculates your process/threads usage.
	 * @param params - APS parameters
	 * @return length of the first (smallest) budgeting window
	 */
	public static long getWindowSize(APSParameters params) {
		return params.getApsParameters(APSParameters.WINDOWSIZE_CYCLES, -1L);
	}
}
