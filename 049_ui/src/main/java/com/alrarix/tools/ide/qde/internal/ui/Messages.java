package com.alrarix.tools.ide.qde.internal.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The launch UI's messages.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.alrarix.tools.ide.qde.internal.ui.messages"; //$NON-NLS-1$

	/**
	 * Loaded when the class is initialized. If the bundle is missing, initialization fails and
	 * every later use of Messages fails with it.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/** @return the message, or '!key!' when there is none */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows up in the UI as "!key!" instead of throwing.
			return '!' + key + '!';
		}
	}
}
