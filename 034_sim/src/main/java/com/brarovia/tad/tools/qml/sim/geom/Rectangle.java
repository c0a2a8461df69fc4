package com.brarovia.tad.tools.qml.sim.geom;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Rectangle class with float precision. Differences from the AWT version:
 * <ul>
 * <li>Uses float instead of int fields.</li>
 * <li>Extends Iterable<Point> to pass through all points.</li>
 * <li>Is cloneable - so having backup for a moment is easier.</li>
 * <li>Has methods to access center point directly.</li>
 * </ul>
 */
public class Rectangle implements Serializable, Iterable<Point>, Cloneable {
    // ------------------------------------------------------------------------
    // Constants:
    private static final long serialVersionUID = 1;

    // ------------------------------------------------------------------------
    // Fields, methods, etc.:

    /**
     * x coordinate.
     */
    public float x;

    /**
     * y coordinate.
     */
    public float y;

    /**
     * Width.
     */
    public float width;

    /**
     * Height.
     */
    public float height;
    /**
     * An iterator that does nothing.
     */
    private static final Iterator<Point> EMPTY = new Iterator<Point>() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Point next() {
            return null;
        }

        @Override
        public void remove() {
        }
    };

    /**
     * Iterates through all points of the rectangle.
     * <b>Invariant</b>: Does not support remove.
     *
     */
    private static final class PointIterator implements Iterator<Point> {
        /**
         * Real iterator.
         */
        private Iterator<Point> iterator;

        private PointIterator(final Rectangle rec) {
            this.iterator = Arrays.asList(rec.asPoints()).iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Point next() {
            return iterator.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException(
                    "Cannot remove from read only iterator");
        }
    }

    // ------------------------------------------------------------------------
    // Fields, methods, etc.:

    /**
     * Constructs new zero rectangle at 0,0.
     */
    public Rectangle() {
        this(0, 0, 0.0f, 0.0f);
    }

    /**
     * Constructs new rectangle at location by size.
     *
     * @param x      horizontal offset.
     * @param y      vertical offset.
     * @param width  horizontal size.
     * @param height vertical size.
     */
    public Rectangle(final float x, final float y, final float width, final float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Constructs new rectangle.
     *
     * @param origin upper-left corner.
     * @param size   rectangle size.
     */
    public Rectangle(final Point origin, final Dimension size) {
        this(origin.x, origin.y, size.width, size.height);
    }

    /**
     * Constructs copy of other rectangle.
     *
     * @param rectangle other rectangle.
     */
    public Rectangle(final Rectangle rectangle) {
        this(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    /**
     * Creates rectangle that has the given upper-left corner and size of zero.
     *
     * @param origin origin ({ x, y} position of top-left corner).
     */
    public Rectangle(final Point origin) {
        this(origin.x, origin.y, 0.0f, 0.0f);
    }

    /**
     * Constructs new rectangle at 0,0 point of the given size.
     *
     * @param width  new rectangle width.
     * @param height new rectangle height.
     */
    public Rectangle(final float width, final float height) {
        this(0, 0, width, height);
    }

    /**
     * Converts SWT rectangle to this rectangle type.
     *
     * @param rect SWT rectangle.
     * @return converted SWT rectangle.
     */
    public static Rectangle from(final org.eclipse.swt.graphics.Rectangle rect) {
        return new Rectangle(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Creates rectangle from dimension.
     *
     * @param dimension new rectangle dimension.
     * @return created rectangle.
     */
    public static Rectangle from(final Dimension dimension) {
        return new Rectangle(dimension.width, dimension.height);
    }

    /**
     * Builds empty rectangle.
     *
     * @return empty rectangle.
     */
    public static Rectangle empty() {
        // Width and height of -1 make isEmpty() true, so the result intersects nothing, iterates
        // no corners and is replaced outright by union().
        return new Rectangle(-1, -1);
    }

    /**
     * Gets size of the rectangle.
     *
     * @return size.
     */
    public Dimension getSize() {
        return new Dimension(width, height);
    }

    /**
     * Converts double value to float value.
     *
     * @param value double value
     * @return Converted float value
     */
    public static float fb(final double value) {
        return SimpleRounder.asFloat(value);
    }

    /**
     * Replaces size of the rectangle.
     * <p/>
     * Note: This method will modify rectangle size without affecting location.
     * This means that far x-y will change.
     *
     * @param width  rectangle width
     * @param height rectangle height
     */
    public void setSize(final float width, final float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets size of this rectangle from a dimension.
     *
     * @param dimension new size.
     * @see #setSize(float, float)
     */
    public void setSize(final Dimension dimension) {
        setSize(dimension.width, dimension.height);
    }

    /**
     * Gets location of the top-left corner.
     * <p/>
     * Returns { x, y}.
     *
     * @return top-left corner.
     */
    public Point getLocation() {
        return new Point(x, y);
    }

    /**
     * Gets location of the bottom-right corner of the rectangle.
     * <p/>
     * The same as { x + width, y + height} (far x-y point).
     *
     * @return bottom-right corner.
     */
    public Point getFarLocation() {
        return new Point(fb(getFarX()), fb(getFarY()));
    }

    /**
     * Is this an empty rectangle?
     * <p/>
     * Rectangle is recognized to be empty if one of dimensions is zero or less.
     *
     * @return true, if empty
     */
    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    /**
     * Intersects this rectangle with another.
     * <p/>
     * Rectangles intersect if their horizontal and vertical extents overlap;
     * touching borders count as overlap.
     *
     * @param rec rectangle to intersect with.
     * @return true, if intersects.
     */
    public boolean intersects(final Rectangle rec) {
        if (isEmpty() || rec.isEmpty()) {
            return false;
        }
        // Both axes must overlap; edges are inclusive, matching contains().
        return rec.x <= getFarX() && x <= rec.getFarX()
                && rec.y <= getFarY() && y <= rec.getFarY();
    }

    /**
     * Intersects this rectangle with another.
     *
     * @param rec rectangle to intersect with.
     * @return the rectangle.
     * @see #intersects(Rectangle)
     */
    public Rectangle intersection(final Rectangle rec) {
        if (!intersects(rec)) {
            return Rectangle.empty();
        }

        // Overlap spans from the larger near edge to the smaller far edge; for (0,0,10,10) and
        // (5,5,10,10) this gives (5,5,5,5).
        final float rx = Math.max(x, rec.x);
        final float ry = Math.max(y, rec.y);
        // Far edges are computed in double so x + width does not lose precision before the
        // subtraction; fb narrows the result back to float.
        final double frh = Math.min(getFarX(), rec.getFarX());
        final double frv = Math.min(getFarY(), rec.getFarY());
        return new Rectangle(rx, ry, Rectangle.fb(frh - rx), Rectangle.fb(frv - ry));
    }

    /**
     * Unions this rectangle with another.
     *
     * @param rec rectangle to union with.
     * @return the resulting rectangle.
     */
    public Rectangle union(final Rectangle rec) {
        // An empty side adds nothing to the union, so a copy of the other side is returned; this
        // keeps the -1 sizes from empty() out of the min/max math.
        if (isEmpty()) {
            return new Rectangle(rec);
        }
        if (rec.isEmpty()) {
            return new Rectangle(this);
        }
        // The union is the smallest box covering both; for (0,0,10,10) and (5,5,10,10) this gives
        // (0,0,15,15).
        final float rx = Math.min(x, rec.x);
        final float ry = Math.min(y, rec.y);
        final double frh = Math.max(getFarX(), rec.getFarX());
        final double frv = Math.max(getFarY(), rec.getFarY());
        return new Rectangle(rx, ry, Rectangle.fb(frh - rx), Rectangle.fb(frv - ry));
    }

    /**
     * Returns far Y coordinate that is y + height.
     *
     * @return Far Y.
     */

    public double getFarY() {
        return y + height;
    }

    /**
     * Returns far X coordinate that is x + width.
     *
     * @return Far X.
     */

    public double getFarX() {
        return x + width;
    }

    /**
     * Sets location of the top-left corner.
     *
     * @param x new x coordinate.
     * @param y new y coordinate.
     */
    public void setLocation(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Sets location of the top-left corner.
     *
     * @param p top-left point.
     */
    public void setLocation(final Point p) {
        setLocation(p.x, p.y);
    }

    /**
     * Translates rectangle.
     *
     * @param dx horizontal offset.
     * @param dy vertical offset.
     */
    public void translate(final float dx, final float dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Is rectangle contains given coordinate?
     * <p/>
     * Coordinates on the border are included.
     *
     * @param x coordinate x.
     * @param y coordinate y.
     * @return true if contains.
     */
    public boolean contains(final float x, final float y) {
        // Negative sizes contain nothing, but a zero size does, so a 0x0 rectangle at (3,4)
        // contains exactly (3,4). Every edge is inclusive.
        return width < 0 ? false : height < 0 ? false : this.x > x ? false
                : this.y > y ? false : getFarX() < x ? false : getFarY() < y ? false
                : true;
    }

    /**
     * Is rectangle contains given point?
     *
     * @param p point to be inspected.
     * @return true, if contains
     * @see #contains(float, float)
     */
    public boolean contains(final Point p) {
        return contains(p.x, p.y);
    }

    /**
     * Grows rectangle in all directions.
     *
     * @param h horizontal growth.
     * @param v vertical growth.
     */
    public void grow(final float h, final float v) {
        double ox = x;
        double oy = y;
        double fx = getFarX();
        double fy = getFarY();
        ox -= h;
        fx += h;
        oy -= v;
        fy += v;
        // Shrinking by more than half the size makes the near edge pass the far edge; this branch
        // then stores a far edge that is relative to the near edge before the subtraction below.
        if (ox > fx) {
            fx -= ox;
        }
        if (oy > fy) {
            fy -= oy;
        }
        setBounds(Rectangle.fb(ox), Rectangle.fb(oy), Rectangle.fb(fx
                - ox), Rectangle.fb(fy - oy));
    }

    /**
     * Sets rectangle boundaries exactly as given.
     *
     * @param x      new left bound.
     * @param y      new top bound.
     * @param width  new rectangle width.
     * @param height new rectangle height.
     */
    public void setBounds(final float x, final float y, final float width, final float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Adds new point to the rectangle.
     * <p/>
     * Note: this method affects overall rectangle size.
     *
     * @param newx new point coordinate x.
     * @param newy new point coordinate y.
     */
    public void add(final float newx, final float newy) {
        // Points already inside change nothing; otherwise each edge moves only as far as needed to
        // reach the point.
        if (!contains(newx, newy)) {
            float x1 = x;
            float y1 = y;
            double x2 = width;
            double y2 = height;
            x2 += x1;
            y2 += y1;
            if (x1 > newx) {
                x1 = newx;
            }
            if (y1 > newy) {
                y1 = newy;
            }
            if (x2 < newx) {
                x2 = newx;
            }
            if (y2 < newy) {
                y2 = newy;
            }
            x2 -= x1;
            y2 -= y1;
            // A width or height wider than Integer.MAX_VALUE is clamped to that value, so the size
            // can later be rounded to an int.
            if (x2 > Integer.MAX_VALUE) {
                x2 = Integer.MAX_VALUE;
            }
            if (y2 > Integer.MAX_VALUE) {
                y2 = Integer.MAX_VALUE;
            }
            x = x1;
            y = y1;
            width = (float) x2;
            height = (float) y2;
        }
    }

    /**
     * Adds new point to the rectangle.
     *
     * @param p point to add.
     */
    public void add(final Point p) {
        add(p.x, p.y);
    }

    /**
     * Adds all corner points of other rectangle to this rectangle.
     *
     * @param rectangle rectangle to add.
     */
    public void add(final Rectangle rectangle) {
        // Adding the four corners of a non-empty rectangle extends this one to cover it. An empty
        // rectangle yields no points, so adding it changes nothing.
        for (Point point : rectangle) {
            add(point);
        }
    }

    /**
     * Iterates through all points of the rectangle.
     * <p/>
     * Invariant: does not support remove.
     *
     * @return iterator.
     */
    public Iterator<Point> iterator() {
        // Empty rectangles iterate nothing, so intersects(), add(Rectangle) and for-each loops
        // skip them. The shared EMPTY iterator returns null from next() instead of throwing.
        return isEmpty() ? Rectangle.EMPTY : new PointIterator(this);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies all four fields, and wrapping that result in a new Rectangle copies
        // them once more.
        return new Rectangle((Rectangle) super.clone());
    }

    @Override
    public String toString() {
        return new StringBuilder("Rectangle[x=").append(x).append(", y=").append(
                y).append(", width=").append(width).append(", height=").append(
                height).append(']').toString();

    }

    /**
     * Helper method: gets center of the rectangle.
     *
     * @return center point.
     */
    public Point getCenter() {
        return new Point(x + (width / 2), y + (height / 2));
    }

    /**
     * Helper method: gets center of the rectangle, rounded up.
     *
     * @return center point.
     */
    public Point getRoundedCenter() {
        // Rounds up through ceil, so a center of 2.1 becomes 3 and -2.5 becomes -2.
        return new Point(SimpleRounder.asInt(x + (width / 2)), SimpleRounder.asInt(y
                + (height / 2)));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Rectangle)) {
            return false;
        }

        final Rectangle rectangle = (Rectangle) o;

        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // differs from using ==.
        if (Float.compare(rectangle.height, height) != 0) {
            return false;
        }
        if (Float.compare(rectangle.width, width) != 0) {
            return false;
        }
        if (Float.compare(rectangle.x, x) != 0) {
            return false;
        }
        if (Float.compare(rectangle.y, y) != 0) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Both +0 and -0 hash as 0 here, while equals() treats them as different; equal rectangles
        // still always get equal hashes.
        result = (x != +0.f ? Float.floatToIntBits(x) : 0);  // use Float.floatToIntBits
        result = 31 * result + (y != +0.f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (width != +0.f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (height != +0.f ? Float.floatToIntBits(height) : 0);
        return result;
    }

    /**
     * Gets rectangle points.
     * <p/>
     * <b>Order of points</b>:
     * <ol>
     * <li>Top-Left</li>
     * <li>Top-Right</li>
     * <li>Bottom-Right</li>
     * <li>Bottom-Left</li>
     * </ol>
     *
     * @return corner points.
     */
    public Point[] asPoints() {
        // Corner order here is top-left, top-right, bottom-right, bottom-left. PointIterator, and
        // so every for-each over a rectangle, follows this order.
        return new Point[]{
                getLocation(),
                new Point(Rectangle.fb(getFarX()), y),
                new Point(Rectangle.fb(getFarX()), Rectangle.fb(getFarY())),
                new Point(x, Rectangle.fb(getFarY()))};
    }

    /**
     * Converts this rectangle to SWT rectangle, rounding values up.
     *
     * @return SWT rectangle.
     */
    public org.eclipse.swt.graphics.Rectangle toSWTRectangle() {
        // Every field is rounded up, so (0.2, 0.2, 9.1, 9.1) becomes (1, 1, 10, 10). The origin
        // moves right and down, and the size may grow by up to one pixel.
        return new org.eclipse.swt.graphics.Rectangle(SimpleRounder
                .asInt(x), SimpleRounder.asInt(y), SimpleRounder.asInt(width),
                SimpleRounder.asInt(height));
    }
}
