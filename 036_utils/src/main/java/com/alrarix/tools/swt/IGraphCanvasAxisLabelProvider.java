package com.alrarix.tools.swt;

/**
 * Adds the labels of the ends of both axes; null draws none.
 */
public interface IGraphCanvasAxisLabelProvider extends IGraphCanvasLabelProvider {

	String getXAxisMinLabel();

	String getXAxisMaxLabel();

	String getYAxisMinLabel();

	String getYAxisMaxLabel();
}
