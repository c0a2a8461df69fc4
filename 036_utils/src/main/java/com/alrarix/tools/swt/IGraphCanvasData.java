package com.alrarix.tools.swt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;

/**
 * One series of a {@link GraphCanvas}: points whose x is an index.
 */
public interface IGraphCanvasData {

	/** The x range as (start, end), end exclusive. */
	Point getIndexRange();

	/** The y range as (min, max). */
	Point getDataRange();

	Point[] getGraphData();

	String getLabel();

	Color getColor();
}
