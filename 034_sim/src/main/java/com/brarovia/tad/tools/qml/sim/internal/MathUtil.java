/*
 * Static float geometry for Point, Rectangle and Bounds: distances, bounding rectangles, offsets
 * between coordinate spaces, and corner lists such as the ones LayoutManipulator passes to
 * snapping. The class is abstract and its constructor private, so it cannot be instantiated.
 * translate(Rectangle, Point) moves its argument in place, while the point helpers return new
 * objects. translate(Point, Point, float) subtracts and then scales; adaptToScene scales and then
 * adds.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.geom.SimpleRounder;

import java.math.BigDecimal;

/**
 * Static geometry helpers for points and rectangles.
 */
public abstract class MathUtil {

    public final static float ZERO = 0f;
    public final static float ONE = 1f;
    /**
     * Point fields are writable, as LayoutManipulator shows, so this shared instance must not be
     * changed by callers.
     */
    public final static Point P_ZERO = point(ZERO, ZERO);    

    private MathUtil() {
        // no instances
    }

    /**
     * @param p1
     * @param p2
     * @return distance between p1 and p2
     */
    public static double distance(Point p1, Point p2) {
        // Both arguments are checked first so the message shows both values.
        if (p1 == null || p2 == null) {
            throw new NullPointerException(String.format("Neither of arguments can be null. [%s, %s]", p1, p2));
        }

        // Equal and axis-aligned pairs skip the square root; e.g. (0,0) to (3,4) takes the general
        // path and gives 5.
        if (p1.equals(p2)) {
            return 0;
        }

        if (p1.x == p2.x) {
            return Math.abs(p1.y - p2.y);
        }

        if (p1.y == p2.y) {
            return Math.abs(p1.x - p2.x);
        }
        // General method.
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * @param origin first point.
     * @param points >= 0 points to be included in returning
     * <c>Rectangle</c>.
     * @return Calculated <c>Rectangle</c> as bounds of all collection of points.
     */
    public static Rectangle bounds(Point origin, Point... points) {
        // Starts as a zero-size rectangle at origin and grows through Rectangle.add for each
        // point; with no extra points it stays zero-size.
        Rectangle result = new Rectangle(origin.x, origin.y, ZERO, ZERO);

        for (Point point : points) {
            result.add(point);
        }

        return result;
    }

    public static float precisionRound(float d, int precision, int roundingMode) {
        // new BigDecimal(float) widens the float to double and keeps its exact binary value.
        // roundingMode is one of BigDecimal's int constants; e.g. 1.25f at precision 1 gives 1.3
        // with ROUND_HALF_UP and 1.2 with ROUND_HALF_EVEN.
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(precision, roundingMode);
        return bd.floatValue();
    }

    public static float right(Rectangle rect) {
        return SimpleRounder.asFloat(rect.getFarX());
    }

    public static float bottom(Rectangle rect) {
        return SimpleRounder.asFloat(rect.getFarY());
    }

    // Moves the given rectangle in place and returns it.
    public static Rectangle translate(Rectangle area, Point point) {
        area.x += point.x;
        area.y += point.y;
        return area;
    }

    public static Point translate(Point point, Point tx, float zoom) {
        // Subtracts tx, then scales; e.g. point (30,20), tx (10,5) and zoom 2 give (40,30). With
        // ONE it is a plain difference.
        return new Point((point.x - tx.x) * zoom, (point.y - tx.y) * zoom);
    }

    public static boolean hit(final Point scenePoint, final Bounds toHit) {
        // A null argument on either side counts as a miss.
        if (scenePoint != null && toHit != null) {
            return toHit.copyAsRect().contains(scenePoint);
        }
        return false;
    }

    public static Rectangle translate(Rectangle rectangle, Point zero, float zoom) {
        // Maps both corners through the point translate and rebuilds a rectangle; the far corner
        // is cast to int first, which drops fractions.
        return bounds(translate(new Point(rectangle.x, rectangle.y), zero, zoom),
                translate(new Point((int) right(rectangle), (int) bottom(rectangle)), zero, zoom));
    }

    public static Rectangle copyRect(Rectangle origin) {
        // A null source gives Rectangle.empty(); otherwise the result is a new object, so
        // translating it in place leaves the source object alone.
        if (null == origin) {
            return Rectangle.empty();
        }
        return new Rectangle(origin);
    }

    public static Point diff(Point first, Point second) {
        // Order matters: first minus second.
        return new Point(first.x - second.x, first.y - second.y);
    }

    public static Point point(final float x, final float y) {
        return new Point(x, y);
    }

    public static Rectangle adaptToScene(Bounds bounds, Point zero, float zoom) {
        return adaptToScene(bounds.x, bounds.y, bounds.width, bounds.height, zero, zoom);
    }

    public static Rectangle adaptToScene(float x, float y, float width, float height, Point zero, float zoom) {
        // Scales, then adds zero; e.g. (10,5,20,10) with zero (100,50) and zoom 2 gives
        // (120,60,40,20).
        return new Rectangle(x * zoom + zero.x, y * zoom + zero.y, width * zoom, height * zoom);
    }

    public static Point[] toPoints(Bounds bounds, boolean includeCenter) {
        if (includeCenter) {
            // Corner order: origin, bottom-left, top-right, bottom-right, then the optional
            // centre.
            return new Point[]{bounds.origin(), point(bounds.x, bounds.bottom()), point(bounds.right(), bounds.y),
                        point(bounds.right(), bounds.bottom()), bounds.copyAsRect().getCenter()};
        } else {
            return new Point[]{bounds.origin(), point(bounds.x, bounds.bottom()), point(bounds.right(), bounds.y),
                        point(bounds.right(), bounds.bottom())};
        }
    }

    public static Point[] toPoints(Rectangle rect, boolean includeCenterPoint) {
        if (includeCenterPoint) {
            // The corner order differs from the Bounds version: origin, bottom-left, bottom-right,
            // top-right, with right and bottom cast to int.
            return new Point[]{new Point(rect.x, rect.y), new Point(rect.x, (int) bottom(rect)),
                        new Point((int) right(rect), (int) bottom(rect)), new Point((int) right(rect), rect.y),
                        rect.getCenter()};
        } else {
            return new Point[]{new Point(rect.x, rect.y), new Point(rect.x, (int) bottom(rect)),
                        new Point((int) right(rect), (int) bottom(rect)), new Point((int) right(rect), rect.y)};
        }
    }
}
