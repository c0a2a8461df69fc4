package com.brarovia.tad.tools.qml.sim.geom;

import java.io.Serializable;

/**
 * Point with float precision, the companion of {@link Rectangle}.
 */
public class Point implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * The origin (0, 0).
     */
    public static final Point ZERO = new Point(0, 0);

    /**
     * x coordinate.
     */
    public float x;

    /**
     * y coordinate.
     */
    public float y;

    /**
     * The fields are public and mutable. A Point used as a map key must not change afterwards.
     */
    public Point(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Converts SWT point to this point type.
     */
    public static Point from(final org.eclipse.swt.graphics.Point point) {
        // SWT ints widen to float. The conversion is exact only up to 2^24 in magnitude.
        return new Point(point.x, point.y);
    }

    /**
     * Converts this point to SWT point, rounding values up as {@link Rectangle#toSWTRectangle()}.
     */
    public org.eclipse.swt.graphics.Point toSWTPoint() {
        return new org.eclipse.swt.graphics.Point(SimpleRounder.asInt(x), SimpleRounder.asInt(y));
    }

    /**
     * Moves this point.
     */
    public void translate(final float dx, final float dy) {
        // Changes this point in place. The shared ZERO must never be translated.
        x += dx;
        y += dy;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Point)) {
            return false;
        }
        final Point point = (Point) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0. This agrees with
        // floatToIntBits in hashCode.
        return Float.compare(point.x, x) == 0 && Float.compare(point.y, y) == 0;
    }

    @Override
    public int hashCode() {
        // Built on the same float bits as equals, so equal points hash alike.
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return "Point[x=" + x + ", y=" + y + ']';
    }
}
