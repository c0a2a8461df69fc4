package com.brarovia.tad.tools.qml.sim.geom;

import java.io.Serializable;

/**
 * Size with float precision, the companion of {@link Rectangle}.
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Width.
     */
    public float width;

    /**
     * Height.
     */
    public float height;

    /**
     * The fields are public and mutable. A Dimension used as a map key must not change afterwards.
     */
    public Dimension(final float width, final float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dimension)) {
            return false;
        }
        final Dimension dimension = (Dimension) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0. This agrees with
        // floatToIntBits in hashCode.
        return Float.compare(dimension.width, width) == 0 && Float.compare(dimension.height, height) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return "Dimension[width=" + width + ", height=" + height + ']';
    }
}
