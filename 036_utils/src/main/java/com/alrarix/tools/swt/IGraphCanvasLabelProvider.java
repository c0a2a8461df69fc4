package com.alrarix.tools.swt;

/**
 * The title and axis captions of a {@link GraphCanvas}; null draws none.
 */
public interface IGraphCanvasLabelProvider {

	String getTitle();

	String getXAxisLabel();

	String getYAxisLabel();
}
