package com.brarovia.tad.tools.qml.declarative.connection;

/**
 * Constants used by the connection class.
 * 
 *
 */
public interface IConnectionConstants {
	public static final String HOST = "host";
	public static final String PORT = "port";
	
	/**
	 * The default debug port.
	 */
	public static final String DEFAULT_DEBUG_PORT="5768";
}
