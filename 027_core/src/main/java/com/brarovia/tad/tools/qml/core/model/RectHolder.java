package com.brarovia.tad.tools.qml.core.model;

/**
 * Hold a Rect value. There are two kinds of values supported: String or Float
 * array
 * 
 */
public class RectHolder
{
    /**
     * These are the ways a Rect can be specified
     */
    public enum Kind
    {
        /**
         * Specifies a qml rect string that represents the Rect
         */
        RECT_STRING,

        /**
         * Specifies the Rect components that are floats
         */
        FLOAT_RECT_ARRAY
    }

    /**
     * Construct a String based Rect
     * 
     * @param rectString qml rect string
     */
    public RectHolder(String rectString)
    {
        _kind = Kind.RECT_STRING;
        _rectString = rectString;
        // The float fields are zero for string rects, so check getKind() before reading them.
        _floatRectY = _floatRectW = _floatRectH = _floatRectX = 0;
    }

    /**
     * Construct a Float based Rect
     * 
     * @param x X coordinate
     * @param y Y coordinate
     * @param w width
     * @param h height
     */
    public RectHolder(double x, double y, double w, double h)
    {
        _kind = Kind.FLOAT_RECT_ARRAY;
        // The string is null for float rects; callers must check the kind before using it.
        _rectString = null;
        _floatRectX = x;
        _floatRectY = y;
        _floatRectW = w;
        _floatRectH = h;
    }

    /**
     * @return the Rect kind
     */
    public Kind getKind()
    {
        return _kind;
    }

    /**
     * @return the string represented version of the Rect value
     */
    public String getRectString()
    {
        return _rectString;
    }

    /**
     * @return the X coordinate of the float Rect
     */
    public double getFloatRectX()
    {
        return _floatRectX;
    }

    /**
     * @return the Y coordinate of the float Rect
     */
    public double getFloatRectY()
    {
        return _floatRectY;
    }

    /**
     * @return the width of the float Rect
     */
    public double getFloatRectW()
    {
        return _floatRectW;
    }

    /**
     * @return the height of the float Rect
     */
    public double getFloatRectH()
    {
        return _floatRectH;
    }

    private final Kind _kind;
    private final String _rectString;
    private final double _floatRectX;
    private final double _floatRectY;
    private final double _floatRectW;
    private final double _floatRectH;
}
