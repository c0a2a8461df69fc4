/*
 * Converts between signal names, their on-prefixed handler names and the property names behind
 * change handlers; the class cannot be instantiated.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

public abstract class Utils {

    private Utils() {
    }

    /**
     * Requires non-null name starting with "on" and an upper-case third character.
     */
    public static boolean canBeSignalHandler(final String name) {
        // "onClicked" passes, while "onclick" and "on" do not.
        if (name != null && name.length() > 2 && name.startsWith("on") && Character.isUpperCase(name.charAt(2))) {
            return true;
        }
        return false;
    }

    public static String getSignalHandlerName(final String signalName) {
        // "clicked" becomes "onClicked"; an empty name throws from substring.
        return "on" + signalName.substring(0, 1).toUpperCase() + signalName.substring(1);
    }

    public static String getSignalName(final String handlerName) {
        if (handlerName == null || handlerName.length() < 3 || handlerName.startsWith("on") == false) {
            throw new IllegalArgumentException();
        }
        // Drops "on" and lower-cases the next character, so "onClicked" gives "clicked"; unlike
        // canBeSignalHandler, this does not require the third character to be upper case.
        return Character.toLowerCase(handlerName.charAt(2)) + handlerName.substring(3);
    }

    public static String getPropertyID(final String handlerName) {
        String propertyID = null;
        if (handlerName.startsWith("on") && handlerName.endsWith("Changed")) {
            // The name must be non-null. "onWidthChanged" yields "Width" here and then "width",
            // while "onChanged" yields an empty string and the method returns null.
            final String n = handlerName.substring(2, handlerName.lastIndexOf("Changed"));
            if (n.length() > 0) {
                if (n.length() > 1) {
                    propertyID = Character.toLowerCase(n.charAt(0)) + n.substring(1, n.length());
                } else {
                    propertyID = n.toLowerCase();
                }
            }
        }
        return propertyID;
    }
}
