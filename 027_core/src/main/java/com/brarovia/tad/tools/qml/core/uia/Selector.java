/*
 * A selector reports its kind, system ID and value and tests candidate strings; each kind carries
 * one marker character, '#' for static and '@' for dynamic, and two shared instances are built
 * once when the interface loads.
 */
package com.brarovia.tad.tools.qml.core.uia;

import java.io.Serializable;

public interface Selector extends Serializable {

    public static Selector ANY_STATIC = new AnyStaticSelector();

    public static Selector ANY_DYNAMIC = new AnyDynamicSelector();

    public enum Kind {

        STATIC('#'),
        DYNAMIC('@');

        private char systemIdChar;

        private Kind(char systemIdChar) {
            this.systemIdChar = systemIdChar;
        }

        char getSystemIdChar() {
            return this.systemIdChar;
        }
    }

    public Kind getKind();

    public String getSystemID();

    public String getValue();

    public boolean isApplicable(String candidate);

}
