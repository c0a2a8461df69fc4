package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

/**
 * StringHolder object represents string value which can be string constant or localizable string.
 * NOTE: object is immutable.
 */
public final class StringHolder {

    public static final String METHOD_QSTR = "qsTr";

    public static enum Kind {
        STRING, LOCALIZED_STRING
    }

    private final Kind kind;
    private final String valueString;

    /**
     * Constructor.
     * @param valueString - string value
     */
    public StringHolder(final String valueString) {
        this(Kind.STRING, valueString);
    }

    /**
     * Constructor.
     * @param kind - used to figure out what kind of string this is
     * @param valueString - string value
     */
    public StringHolder(final Kind kind, final String valueString) {
        // Both checks run before any field is set, so a created holder never has a null kind or a
        // null value.
        if (kind == null) {
            throw QMLCorePlugin.error("Incorrect StringHolder kind: " + kind);
        }
        if (valueString == null) {
            throw QMLCorePlugin.error("Incorrect StringHolder value: " + valueString);
        }
        this.kind = kind;
        this.valueString = valueString;
    }

    /**
     * Getter for kind
     * @return kind
     */
    public Kind getKind() {
        return kind;
    }

    /**
     * Getter for string value
     * @return string
     */
    public String getValueString() {
        return valueString;
    }

    @Override
    public int hashCode() {
        // The null guards cannot trigger, since the constructor rejects nulls; the hash still
        // matches equals, which compares kind and value.
        int result = kind != null ? kind.hashCode() : 0;
        result = 31 * result + (valueString != null ? valueString.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StringHolder)) {
            return false;
        }
        final StringHolder that = (StringHolder) obj;
        // Kind takes part in equality, so the plain string "a" and the localized qsTr form of "a"
        // are different holders.
        if ((this.kind == that.getKind()) && TypeUtil.equals(this.valueString, that.getValueString())) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        switch (this.kind) {
        case STRING:
            return this.valueString;
        case LOCALIZED_STRING:
            // A localized holder for abc prints as qsTr(abc); the value is put between the
            // brackets as it is, with no quotes added.
            return new StringBuilder(METHOD_QSTR).append("(").append(this.valueString).append(")").toString();
        default:
            throw QMLCorePlugin.error("Unknown StringHolder.Kind: " + kind);
        }
    }
}
