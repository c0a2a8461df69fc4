/*
 * Holds a colour in one of three forms, each chosen by its constructor: a named constant, a hex
 * string or four double channels. The kind field decides which other fields carry data. equals,
 * hashCode, toString, toShortString and isValid all switch on that kind and read only its fields.
 * toString gives QML expression text, while toShortString gives a shorter display form. Instances
 * have only final fields, and the copy constructor duplicates one field by field.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import org.eclipse.swt.graphics.RGB;

@SuppressWarnings("nls")
public final class ColorHolder {

    /**
     * Marks what sort of thing {@link #colorKind} is. COLOR is emitted as Color.[paste-in-kind-here], such as Color.Red, Color.White.
     * HEX_COLOR_STRING is emitted as Color.create("paste-in-kind-here"), such as Color.create("#cccc"), Color.create("#336699")
     * FLOAT_COLOR_ARRAY is emitted as Color.create(r,g,b,a), such as Color.create(0.5, 0.7, 0.1, 0.2), Color.create(1,1,1) - notice alphas are optional in this one with a default of 1.
     */
    public enum Kind {

        // Corresponding to "Color.[paste-in-kind-here]", for instance, Color.Red
        COLOR,

        // Corresponding to "document matching regex /(#)? ([a-fA-F0-9]{8,6,4,3})/", for instance, #babe, #1234, #55addf
        HEX_COLOR_STRING,

        // Corresponding to "Color.create(r,g,b,a?)" with doubles valued [0,1]
        FLOAT_COLOR_ARRAY

    }

    /**
     * The same as the default Qt constants from Qt.
     */
    public enum ColorKind {
        /**
         * Each constant builds its SWT RGB once when the enum is initialised, and toRGB hands back
         * that same instance on every call.
         */
        White( 255, 255, 255 ),
        Black( 0, 0, 0 ),
        Red( 255, 0 ,0 ),
        DarkRed( 128, 0 ,0 ),
        Green( 0, 255, 0 ),
        DarkGreen( 0, 128, 0 ),
        Blue( 0, 0, 255 ),
        DarkBlue( 0, 0 ,128 ),
        Cyan( 0, 255, 255 ),
        DarkCyan( 0, 128, 128 ),
        Magenta( 255, 0, 255 ),
        DarkMagenta( 128,0,128 ),
        Yellow( 255, 255, 0 ),
        DarkYellow( 128, 128 ,0 ),
        Gray( 160, 160, 163 ),
        DarkGray( 128, 128, 128 ),
        LightGray( 191, 191, 191 ),
        Transparent( 0, 0 , 0 ); //TODO: Fix the value when known from Qt

        private final RGB rgb;

        ColorKind(final int r, final int g, final int b) {
            this.rgb = new RGB(r, g, b);
        }

        public RGB toRGB() {
            return rgb;
        }
    }

    /**
     * Set by each constructor; the fields the kind does not use are left null or 0.
     */
    private final Kind kind;

    private final ColorKind colorKind;
    private final String hexColorString;
    private final double floatColorR, floatColorG, floatColorB, floatColorA;

    public ColorHolder( final ColorKind colorKind ) {
        this.kind = Kind.COLOR;
        this.colorKind = colorKind;
        this.hexColorString = null;
        // The unused channels are zeroed so every final field is assigned; nothing reads them for
        // COLOR.
        this.floatColorA = this.floatColorB = this.floatColorG = this.floatColorR = 0;
    }

    /**
     * The string is stored as given, with no check; isValid is what tests its format.
     */
    public ColorHolder( final String hexColorString ) {
        this.kind = Kind.HEX_COLOR_STRING;
        this.colorKind = null;
        this.hexColorString = hexColorString;
        this.floatColorA = this.floatColorB = this.floatColorG = this.floatColorR = 0;
    }

    public ColorHolder( final double floatColorR, final double floatColorG, final double floatColorB ) {
        // Alpha defaults to 1, so (1,1,1) holds the channels 1.0,1.0,1.0,1.0.
        this( floatColorR, floatColorG, floatColorB, 1 );
    }

    /**
     * Channels are not range-checked here; isValid later requires each to lie in [0,1].
     */
    public ColorHolder( final double floatColorR, final double floatColorG, final double floatColorB, final double floatColorA ) {
        this.kind = Kind.FLOAT_COLOR_ARRAY;
        this.colorKind = null;
        this.hexColorString = null;
        this.floatColorR = floatColorR;
        this.floatColorG = floatColorG;
        this.floatColorB = floatColorB;
        this.floatColorA = floatColorA;
    }

    /**
     * A null source is rejected up front; otherwise every field, including the unused ones, is
     * copied.
     */
    public ColorHolder( final ColorHolder colorHolder) throws IllegalArgumentException {
        if (colorHolder == null) {
            throw new IllegalArgumentException("colorHolder cannot be null");
        }
        this.kind = colorHolder.kind;
        this.colorKind = colorHolder.colorKind;
        this.hexColorString = colorHolder.hexColorString;
        this.floatColorR = colorHolder.floatColorR;
        this.floatColorG = colorHolder.floatColorG;
        this.floatColorB = colorHolder.floatColorB;
        this.floatColorA = colorHolder.floatColorA;
    }

    public Kind getKind() {
        return kind;
    }

    public ColorKind getColorKind() {
        return colorKind;
    }

    public String getHexColorString() {
        return hexColorString;
    }

    public double getFloatColorR() {
        return floatColorR;
    }

    public double getFloatColorG() {
        return floatColorG;
    }

    public double getFloatColorB() {
        return floatColorB;
    }

    public double getFloatColorA() {
        return floatColorA;
    }

    @Override public int hashCode() {
        // Starts from the kind's hash, then mixes in only the active kind's fields, matching what
        // equals compares.
        int result = kind != null ? kind.hashCode() : 0;
        switch (kind) {
            case COLOR:
                result = 31*result + (colorKind != null ? colorKind.hashCode() : 0);
                break;
            case HEX_COLOR_STRING:
                result = 31*result + (hexColorString != null ? hexColorString.hashCode() : 0);
                break;
            case FLOAT_COLOR_ARRAY:
                long temp;
                // Both 0.0 and -0.0 pass the != 0.0 test as false and so hash to 0. equals tells
                // them apart, which a shared hash still allows.
                temp = floatColorR != 0.0d ? Double.doubleToLongBits(floatColorR) : 0L;
                // Folds the 64-bit pattern into 32 bits by XORing its high and low halves.
                result = 31*result + (int) (temp ^ (temp >>> 32));
                temp = floatColorG != 0.0d ? Double.doubleToLongBits(floatColorG) : 0L;
                result = 31*result + (int) (temp ^ (temp >>> 32));
                temp = floatColorB != 0.0d ? Double.doubleToLongBits(floatColorB) : 0L;
                result = 31*result + (int) (temp ^ (temp >>> 32));
                temp = floatColorA != 0.0d ? Double.doubleToLongBits(floatColorA) : 0L;
                result = 31*result + (int) (temp ^ (temp >>> 32));
                break;
            default:
                throw QMLCorePlugin.error("Unknown ColorHolder.Kind: " + kind); //$NON-NLS-1$
        }
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ColorHolder)) {
            return false;
        }

        final ColorHolder that = (ColorHolder) obj;
        if (this.kind != that.kind) {
            return false;
        }
        switch (kind) {
            case COLOR:
                // Compares enum constants by identity, so two COLOR holders with a null colorKind
                // are equal.
                if (this.colorKind == that.getColorKind()) {
                    return true;
                }
                return false;
            case HEX_COLOR_STRING:
                return TypeUtil.equals(hexColorString, that.getHexColorString());
            case FLOAT_COLOR_ARRAY:
                // Double.compare, unlike ==, treats NaN as equal to NaN and 0.0 as different from
                // -0.0.
                if (Double.compare(that.floatColorR, floatColorR) == 0 &&
                        Double.compare(that.floatColorG, floatColorG) == 0 &&
                        Double.compare(that.floatColorB, floatColorB) == 0 &&
                        Double.compare(that.floatColorA, floatColorA) == 0)
                    return true;
                return false;
            default:
                throw QMLCorePlugin.error("Unknown ColorHolder.Kind: " + kind); //$NON-NLS-1$
        }
    }

    /**
     * The toString() functionality is designed to give the string for a QML file.
     * @return String for use in QML.
     */
    @Override public String toString() {
        // Examples: Red gives "Color.Red", "#336699" gives Color.create("#336699"), and
        // (0.5,0.7,0.1) gives "Color.create(0.5,0.7,0.1,1.0)", because alpha is always printed.
        switch (kind) {
            case COLOR:
                return "Color." + colorKind;
            case HEX_COLOR_STRING:
                return "Color.create(\"" + hexColorString + "\")";
            case FLOAT_COLOR_ARRAY:
                return "Color.create(" + floatColorR + "," + floatColorG + "," + floatColorB + "," + floatColorA + ")";
            default:
                throw QMLCorePlugin.error("Unknown ColorHolder.Kind: " + kind);
        }
    }

    /**
     * Non-definitive representation of ColorHolder. This should be used for display exclusively and not for parsing. The
     * representation should be of the same style as the kind used to create the ColorHolder.
     * @return short display string of this color.
     */
    public String toShortString() {
        // Same values without the Color wrapper, for example "Red", "#336699" or
        // "0.5,0.7,0.1,1.0"; not meant to be parsed back.
        switch (kind) {
            case COLOR:
                return colorKind.name();
            case HEX_COLOR_STRING:
                return hexColorString;
            case FLOAT_COLOR_ARRAY:
                return "" + floatColorR + "," + floatColorG + "," + floatColorB + "," + floatColorA;
            default:
                throw QMLCorePlugin.error("Unknown ColorHolder.Kind: " + kind);
        }
    }

    public boolean isValid() {
        switch (this.kind) {
            case COLOR:
                if (colorKind != null) {
                    return true;
                }
                return false;
            case HEX_COLOR_STRING:
                return validateHexString(hexColorString);
            case FLOAT_COLOR_ARRAY:
                // All four channels, alpha included, must lie within 0 to 1 inclusive.
                return areDoublesInRange(0, 1, floatColorR, floatColorG, floatColorB, floatColorA);
            default:
                throw QMLCorePlugin.error("Unknown ColorHolder.Kind: " + kind); //$NON-NLS-1$
        }
    }

    /**
     * Public and usable on any string. It rejects null or empty input, strips '#', rejects non-hex
     * text, then accepts only lengths 3, 4, 6 or 8. For example, "#abc" becomes "abc", parses
     * r=10, g=11, b=12 and returns true, while "#12345" has length 5 and returns false.
     */
    public boolean validateHexString(final String hexStr) {
        // handle hex color format types AARRGGBB, RRGGBB, ARGB, RGB

        if (hexStr == null || hexStr.isEmpty()) {
            return false;
        }

        // Removes every '#', not only a leading one, and trims the whitespace left around the
        // digits afterwards.
        final String hex = hexStr.replace("#", "").trim();
        try {
            // Long.parseLong also accepts a leading sign, so "-ab" passes here. It then fails in
            // the inner try, where parsing the lone "-" throws and returns false.
            Long.parseLong(hex, 16);
        }
        catch (final NumberFormatException nfe) {
            return false;
        }

        // Alpha stays 0 for the 3- and 6-digit forms, which carry no alpha digits.
        int aInt = 0, rInt, gInt, bInt;
        try {
            switch (hex.length()) {
                case 3:
                    rInt = Integer.parseInt(hex.substring(0, 1), 16);
                    gInt = Integer.parseInt(hex.substring(1, 2), 16);
                    bInt = Integer.parseInt(hex.substring(2, 3), 16);
                    break;
                case 4:
                    aInt = Integer.parseInt(hex.substring(0, 1), 16);
                    rInt = Integer.parseInt(hex.substring(1, 2), 16);
                    gInt = Integer.parseInt(hex.substring(2, 3), 16);
                    bInt = Integer.parseInt(hex.substring(3, 4), 16);
                    break;
                case 6:
                    rInt = Integer.parseInt(hex.substring(0, 2), 16);
                    gInt = Integer.parseInt(hex.substring(2, 4), 16);
                    bInt = Integer.parseInt(hex.substring(4, 6), 16);
                    break;
                case 8:
                    aInt = Integer.parseInt(hex.substring(0, 2), 16);
                    rInt = Integer.parseInt(hex.substring(2, 4), 16);
                    gInt = Integer.parseInt(hex.substring(4, 6), 16);
                    bInt = Integer.parseInt(hex.substring(6, 8), 16);
                    break;
                default:
                    return false;
            }
        } catch (final NumberFormatException nfe) {
            return false;
        }

        // One hex digit parses to 0..15 and a pair to 0..255, so each component is tested against
        // the byte range.
        return areIntsInRange(0, 255, aInt, rInt, gInt, bInt);
    }

    /**
     * Bounds are inclusive, and an empty values array returns true.
     */
    private boolean areIntsInRange(final int bottom, final int top, final int... values) {
        for (final int v : values) {
            if (v < bottom || v > top) {
                return false;
            }
        }
        return true;
    }

    private boolean areDoublesInRange(final double bottom, final double top, final double... values) {
        for (final double v : values) {
            if (v < bottom || v > top) {
                return false;
            }
        }
        return true;
    }
}
