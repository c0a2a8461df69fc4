package com.alrarix.tools.ide.target.core.model;

/**
 * Reads a system element.
 */
public class SystemHelper {

	/** @return the system element of the element's model */
	public static ITargetDataElement getSystem(ITargetElement element) {
		return element.getTargetModel().getSystem();
	}

	/**
	 * @return the CPU variant the target reported (x86, armle, ...), or null before the target
	 *     was asked
	 */
	public static String getCPU(ITargetDataElement system) {
		// A value of another type makes this cast throw ClassCastException.
		return (String) system.getData(IDataKeyList.sysCPU);
	}
}
