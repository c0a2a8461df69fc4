/*
 * Holds an immutable text style that is either one of five fixed system styles or a string
 * reference whose style is read through its style property. The constructor used sets the kind and
 * decides which of the other two fields is filled, the other staying null. equals, hashCode and
 * toString all switch on that kind so they only look at the field in use.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

/**
 * TextStyleHolder object represents system text style which can be a 
 * predefined system storage (e.g. TextStyle.SmallText) or an indirect reference which can change.
 * NOTE: object is immutable.
 */
public final class TextStyleHolder {

    /**
     * Suffix appended by toString to an indirect reference, so a reference "header" prints as
     * "header.style".
     */
    public static final String PROP_STYLE = "style";

    public static enum Kind {
        SYSTEM_TEXT_STYLE,
        INDIRECT_REFERENCE
    }

    public static enum SystemTextStyleKind {
        BigText,
        BodyText,
        TitleText,
        SubtitleText,
        SmallText
    }

    /**
     * Each constructor sets this to a non-null constant, so the switches below always land on a
     * named case rather than the default.
     */
    private final Kind kind;
    private final SystemTextStyleKind systemKind;
    private final String indirectReferenceString;

    /**
     * Constructor
     * @param systemKind
     */
    public TextStyleHolder(final SystemTextStyleKind systemKind) {
        // A null systemKind is accepted here; toString then gives "TextStyle.null" and the hash
        // depends on the kind alone.
        this.kind = Kind.SYSTEM_TEXT_STYLE;
        this.systemKind = systemKind;
        this.indirectReferenceString = null;
    }

    /**
     * Constructor
     * @param indirectReferenceString
     */
    public TextStyleHolder(final String indirectReferenceString) {
        // A null reference is accepted as well; toString turns it into "null.style" through
        // String.valueOf.
        this.kind = Kind.INDIRECT_REFERENCE;
        this.systemKind = null;
        this.indirectReferenceString = indirectReferenceString;
    }

    /**
     * Getter for kind
     * @return kind
     */
    public Kind getKind() {
        return kind;
    }

    /**
     * Getter for system kind
     * @return systemKind
     */
    public SystemTextStyleKind getSystemKind() {
        return systemKind;
    }

    /**
     * Getter for indirect reference memberPath
     * @return memberPath
     */
    public String getIndirectReferenceString() {
        return indirectReferenceString;
    }

    @Override
    public int hashCode() {
        int result = kind != null ? kind.hashCode() : 0;
        // Mixes in only the field that matches the kind, which keeps the hash consistent with
        // equals, where the unused field is never compared.
        switch (kind) {
        case SYSTEM_TEXT_STYLE:
            result = 31 * result + (systemKind != null ? systemKind.hashCode() : 0);
            break;
        case INDIRECT_REFERENCE:
            result = 31 * result + (indirectReferenceString != null ? indirectReferenceString.hashCode() : 0);
            break;
        default:
            throw QMLCorePlugin.error("Unknown TextStyleHolder.Kind: " + kind);
        }
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextStyleHolder)) {
            return false;
        }
        final TextStyleHolder that = (TextStyleHolder) obj;
        // Holders of different kinds are never equal, even when both carry null in their active
        // field.
        if (this.kind != that.getKind()) {
            return false;
        }
        switch (kind) {
        case SYSTEM_TEXT_STYLE:
            return this.systemKind == that.getSystemKind();
        case INDIRECT_REFERENCE:
            return TypeUtil.equals(this.indirectReferenceString, that.getIndirectReferenceString());
        default:
            throw QMLCorePlugin.error("Unknown TextStyleHolder.Kind: " + kind);
        }
    }

    @Override
    public String toString() {
        switch (kind) {
        case SYSTEM_TEXT_STYLE:
            // For example SmallText yields "TextStyle.SmallText", the enum constant's name.
            return new StringBuilder("TextStyle.").append(this.systemKind).toString();
        case INDIRECT_REFERENCE:
            return new StringBuilder(String.valueOf(this.indirectReferenceString)).append(".").append(PROP_STYLE).toString();
        default:
            throw QMLCorePlugin.error("Unknown TextStyleHolder.Kind: " + kind);
        }
    }
}
