// Stand-in for Eclipse CDT's ICDebugConfiguration: a debugger contributed for C/C++ launches.
package org.eclipse.cdt.debug.core;

public interface ICDebugConfiguration {

	String getID();

	String getName();

	/** @return the platform the debugger is for, or "*" for any */
	String getPlatform();

	boolean supportsMode(String mode);
}
