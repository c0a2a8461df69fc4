package com.alrarix.bbt.packager;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the packagers' texts in com/alrarix/bbt/packager/messages.properties.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.alrarix.bbt.packager.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key returns as "!key!" instead of throwing, so an absent text shows up in
            // the output.
            return '!' + key + '!';
        }
    }

    public static String getString(String key, Object... args) {
        // The arguments fill {0}, {1} and so on; a single quote in the text escapes, so literal
        // quotes must be doubled.
        return MessageFormat.format(getString(key), args);
    }
}
