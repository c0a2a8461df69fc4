/*
 * String keys for launch configuration attributes and UIA attributes, shared so every part of the
 * debugger stores and looks up these values under the same names.
 */
package com.brarovia.tad.tools.qml.declarative.constants;

/**
 * Declarative Debugger specific attributes.
 *
 */
public class IConstants {
	
	// Launch configuration attributes
	public static final String PROP_SOURCE_LOCATOR = "PROP_SOURCE_LOCATOR";
	public static final String PROP_DSF_SESSION = "PROP_DSF_SESSION";
	public static final String ARGUMENT_MAP = "argument_map";
	public static final String DEBUG_SESSION = "declarative_session";
	public static final String PROP_LAUNCH_TYPE = "launch_type";
	
	// UIA attributes.
	public static final String PROP_UIA_RESOLVER = "uia_resolver";
	public static final String PROP_UIA_SELECTOR = "uia_selectors";
}
