/*
 * Holds the localized texts used by the launch and port validators. The static block calls
 * NLS.initializeMessages, which fills each public static String field from the bundle named by
 * BUNDLE_NAME by matching field names to keys, so fields are ready once the class is loaded. The
 * private constructor keeps the class from being instantiated.
 */
package com.brarovia.tad.tools.qml.profiler;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * NLS resolves this base name to messages.properties in this package, plus any locale-specific
	 * variants.
	 */
	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.messages"; //$NON-NLS-1$

	/**
	 * Each field name must equal a key in the bundle; renaming one side alone leaves the field
	 * without its translated text.
	 */
	public static String LaunchValidator_CSProf_warning;

	public static String LaunchValidator_CSProf_not_supported_for_debug_launch;

	public static String LaunchValidator_CSProf_error;

	public static String LaunchValidator_Suported_only_in_SDK_version;

	public static String LaunchValidator_OK;

	public static String LaunchValidator_Recomende_config;

	public static String LaunchValidator_No;

	public static String LaunchValidator_Yes;

	public static String LaunchValidator_Please_fix_configuration;

	public static String ProfilerLaunchDelegate__reason_no_csprof_suport_compiled;

	public static String ProfilerLaunchDelegate_Attach_to_target_error;

	public static String ProfilerLaunchDelegate_Could_not_attach;

	public static String ProfilerLaunchDelegate_timeout;

	public static String ProfilerLaunchDelegate_Thread_error;

	public static String ProfilerLaunchDelegate_Connectio_succesfull_durin_validation;

	public static String ProfilerLaunchDelegate_Connection_to_socket_failed;

	public static String ProfilerLaunchDelegate_Possible_reasons;

	public static String ProfilerLaunchDelegate_For_more_info_see;

	/**
	 * Used by PortValidator as a String.format pattern with the port number as its argument.
	 */
	public static String ProfilerLaunchDelegate_Socket_already_in_use;

	public static String ProfilerLaunchDelegate_connecting_to;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only the static fields are meant to be used.
	 */
	private Messages() {
	}
}
