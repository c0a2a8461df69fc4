package com.brarovia.tad.tools.qml.core.model;

/**
 * A class that holds two type of sizes: an regular SIZE string (i.e. "70 x22") as well as float sizes (i.e 70.0, 22.0)
 */
public class SizeHolder {
    /**
     * kind tells which fields carry data. The unused fields are left as null for the string or 0
     * for the numbers.
     */
    private final Kind kind;
    private final String sizeString;
    private final double floatSizeW;
    private final double floatSizeH;

    public static enum Kind {
        SIZE_STRING, FLOAT_SIZE_ARRAY;
    }

    /**
     * The string is stored as given, with no parsing or validation. The float getters return 0 for
     * this kind.
     */
    public SizeHolder(String sizeString) {
        this.kind = Kind.SIZE_STRING;
        this.sizeString = sizeString;
        this.floatSizeW = 0;
        this.floatSizeH = 0;
    }

    /**
     * The numbers are stored as given. getSizeString returns null for this kind.
     */
    public SizeHolder(double floatSizeW, double floatSizeH) {
        this.kind = Kind.FLOAT_SIZE_ARRAY;
        this.sizeString = null;
        this.floatSizeW = floatSizeW;
        this.floatSizeH = floatSizeH;
    }

    public Kind getKind() {
        return kind;
    }

    public String getSizeString() {
        return sizeString;
    }

    public double getFloatSizeW() {
        return floatSizeW;
    }

    public double getFloatSizeH() {
        return floatSizeH;
    }
}
