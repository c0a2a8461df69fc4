package com.brarovia.tad.tools.qml.sim.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Overlap of two rectangles. */
class RectangleTest {

    @Test
    void crossingAndCoveringRectanglesIntersect() {
        Rectangle wide = new Rectangle(0, 10, 30, 10);
        Rectangle tall = new Rectangle(10, 0, 10, 30);
        assertTrue(wide.intersects(tall));
        assertTrue(tall.intersects(wide));
        // wide spans x 0..30 and y 10..20, tall spans x 10..20 and y 0..30. Their overlap is the
        // square at (10, 10) with side 10.
        assertEquals(new Rectangle(10, 10, 10, 10), wide.intersection(tall));
        Rectangle inner = new Rectangle(5, 5, 2, 2);
        // A rectangle lying wholly inside the other intersects to itself.
        assertEquals(inner, inner.intersection(new Rectangle(0, 0, 30, 30)));
    }
}
