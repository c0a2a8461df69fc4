package com.brarovia.tad.tools.qml.sim.control;

import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;

/**
 * Scene bounds of a native object as the engine reports them (x, y, width and height).
 */
public class Bounds extends Rectangle
{
	private static final long serialVersionUID = 1;

	/**
	 * The transform is not kept: no caller reads it.
	 */
	public Bounds( float x, float y, float width, float height, float[] transform )
	{
		// Only the rectangle is kept. Two objects with equal x, y, width and height give equal
		// bounds whatever their transforms.
		super( x, y, width, height );
	}

	public Point origin()
	{
		return new Point( x, y );
	}

	public float right()
	{
		// For example, x 10 and width 30 give 40.
		return x + width;
	}

	public float bottom()
	{
		return y + height;
	}

	public Rectangle copyAsRect()
	{
		// The copy is a plain Rectangle, no longer a Bounds.
		return new Rectangle( this );
	}

	/**
	 * True when these bounds lie wholly within the given rectangle, edges included.
	 */
	public boolean isInside( Rectangle rect )
	{
		// For axis-aligned rectangles, testing the top-left and bottom-right corners covers the
		// whole area.
		return rect.contains( x, y ) && rect.contains( right(), bottom() );
	}
}
