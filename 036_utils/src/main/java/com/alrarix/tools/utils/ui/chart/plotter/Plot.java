package com.alrarix.tools.utils.ui.chart.plotter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

import com.alrarix.tools.utils.ui.chart.model.DataSet;

/**
 * One plot of a {@link ChartPlotter}, drawing a data set. Creating a plot adds it to its chart,
 * which redraws when the data set reports a change. The style is a combination of the bits below.
 */
public abstract class Plot {

	/** Draws value labels (when the chart shows data labels). */
	public static final int LABELS = 1;
	/** Outlines filled shapes. */
	public static final int OUTLINE = 2;
	/** Fills the shape under lines. */
	public static final int FILL = 4;
	/** Fills half-transparent, so that plots behind show through. */
	public static final int TRANSLUCENT = 8;
	/** Labels values as percentages of the data set's total. */
	public static final int PERCENT = 16;

	protected final ChartPlotter plotter;
	protected final int style;
	protected final DataSet data;
	private final Runnable listener;
	String name;
	private RGB rgb;
	private int lineThickness = 1;
	private int lineStyle = SWT.LINE_SOLID;

	/**
	 * Takes the chart's next colour, then adds the plot to the chart. Part plots use the other
	 * constructor and are never added on their own.
	 */
	protected Plot(ChartPlotter plotter, int style, DataSet data) {
		this(plotter, style, data, plotter.nextColor());
		plotter.add(this);
	}

	/** A plot that is part of another and not added to the chart by itself. */
	Plot(ChartPlotter plotter, int style, DataSet data, RGB rgb) {
		this.plotter = plotter;
		this.style = style;
		this.data = data;
		this.rgb = rgb;
		// Kept in a field so that detach() removes the very instance that was added. A second
		// evaluation of the method reference would make a different object.
		listener = plotter::dataChanged;
		// A plot without a data set listens to nothing and never triggers a redraw by itself.
		if (data != null) {
			data.addChangeListener(listener);
		}
	}

	/**
	 * Stops the data set from notifying the chart.
	 */
	void detach() {
		if (data != null) {
			data.removeChangeListener(listener);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		plotter.redraw();
	}

	/**
	 * Returns a new Color on every call.
	 */
	public Color getColor() {
		return new Color(rgb);
	}

	RGB getRGB() {
		return rgb;
	}

	public void setColor(RGB rgb) {
		this.rgb = rgb;
		plotter.redraw();
	}

	public void setColor(Color color) {
		setColor(color.getRGB());
	}

	public void setLineThickness(int thickness) {
		lineThickness = thickness;
		plotter.redraw();
	}

	/** An SWT line style such as {@link SWT#LINE_SOLID} or {@link SWT#LINE_DASH}. */
	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
		plotter.redraw();
	}

	/** The parts of this plot shown as plots of their own (the slices of a pie); none by default. */
	public Plot[] getPlots() {
		return new Plot[0];
	}

	/**
	 * True when any bit of the mask is set. For example, with a style of FILL | OUTLINE = 6,
	 * hasStyle(FILL) is true and hasStyle(LABELS) is false.
	 */
	protected boolean hasStyle(int bit) {
		return (style & bit) != 0;
	}

	/**
	 * Sets both foreground and background, so lines and filled shapes take the plot's colour.
	 */
	protected void setLine(GC gc) {
		gc.setForeground(getColor());
		gc.setBackground(getColor());
		gc.setLineWidth(lineThickness);
		gc.setLineStyle(lineStyle);
	}

	/** Whether the plot is drawn on x and y axes (a pie is not). */
	boolean isXY() {
		return true;
	}

	/** The x range {min, max} of the data, or null when there is none. */
	abstract double[] getXRange();

	/** The y range {min, max} of the data, or null when there is none. */
	abstract double[] getYRange();

	/** Draws the plot into the plot area of the chart's axes. */
	abstract void draw(GC gc, ChartPlotter.Axes axes);

	/** Draws a pie-like plot into a rectangle; only plots that are not {@link #isXY()} do. */
	void draw(GC gc, Rectangle area) {
	}

	/**
	 * Whole values print without decimals and others with one, in the default locale. For example,
	 * 3.0 gives "3" and 2.46 gives "2.5".
	 */
	static String format(double value) {
		return value == Math.rint(value) ? Long.toString((long) value) : String.format("%.1f", value); //$NON-NLS-1$
	}
}
