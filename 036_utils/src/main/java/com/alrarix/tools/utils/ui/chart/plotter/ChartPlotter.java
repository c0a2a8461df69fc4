package com.alrarix.tools.utils.ui.chart.plotter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * A chart drawn with SWT: a title, the plots on shared x and y axes with a grid, or the pies among
 * them, and a legend. Dragging over the plot area selects an x range, which the chart zooms to
 * unless told not to; a double click zooms back out.
 */
public class ChartPlotter extends Canvas {

	private static final int MARGIN = 4;
	private static final int GRID_LINES = 5;
	private static final RGB[] PALETTE = { new RGB(0, 102, 204), new RGB(220, 57, 18), new RGB(255, 153, 0),
			new RGB(16, 150, 24), new RGB(153, 0, 153), new RGB(0, 153, 198), new RGB(221, 68, 119),
			new RGB(102, 170, 0), new RGB(184, 46, 46), new RGB(49, 99, 149) };

	private final List<Plot> plots = new ArrayList<>();
	private int colorIndex;
	private String title;
	private boolean showTitle = true, showLegend = true, showDataLabels = true, showXLabel = true, showYLabel = true,
			showXGridLabels = true, showYExternalGridLabels = true, showYInternalGridLabels, showSelectionLabels = true;
	private boolean zoomOnSelection = true, doubleClickZoomOut = true, rubberBand = true;
	private RGB chartBackground = new RGB(255, 255, 255);
	private RGB plotBackground = new RGB(255, 255, 255);
	private double[] xMinMax, yMinMax, zoom;
	private Integer dragStart, dragEnd;
	private boolean dragging;
	private Axes axes;

	public ChartPlotter(Composite parent, int style) {
		// Double buffering keeps redraws during drags and data updates from flickering.
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addPaintListener(e -> paint(e.gc));
		addListener(SWT.MouseDown, this::mouse);
		addListener(SWT.MouseMove, this::mouse);
		addListener(SWT.MouseUp, this::mouse);
		addListener(SWT.MouseDoubleClick, this::mouse);
		// The layout depends on the size, so any resize repaints everything.
		addListener(SWT.Resize, e -> redraw());
	}

	// -- plots

	void add(Plot plot) {
		plots.add(plot);
		redraw();
	}

	RGB nextColor() {
		// Colours repeat after ten; removeAll starts again from the first.
		return PALETTE[colorIndex++ % PALETTE.length];
	}

	/** Redraws after a data set changed, from any thread. */
	void dataChanged() {
		// getDisplay fails on a disposed widget, so disposal is checked first; a chart already
		// gone ignores changes.
		Display display = isDisposed() ? null : getDisplay();
		if (display == null) {
			return;
		}
		if (Display.getCurrent() == display) {
			redraw();
		} else {
			// SWT widgets may only be redrawn on the UI thread; the check repeats because the
			// chart may be disposed before the task runs.
			display.asyncExec(() -> {
				if (!isDisposed()) {
					redraw();
				}
			});
		}
	}

	/** The plots, each followed by the plots it is made of (such as a pie's slices). */
	public Plot[] getPlots() {
		// The legend reads this flat list, so parts show right after their owner.
		List<Plot> result = new ArrayList<>();
		for (Plot next : plots) {
			result.add(next);
			for (Plot part : next.getPlots()) {
				result.add(part);
			}
		}
		return result.toArray(new Plot[0]);
	}

	public void remove(Plot[] toRemove) {
		for (Plot next : toRemove) {
			// Only top-level plots are detached; parts such as slices are not in the list and are
			// skipped.
			if (plots.remove(next)) {
				next.detach();
			}
		}
		redraw();
	}

	/** Removes all plots and starts the colours again. */
	public void removeAll() {
		// Copied first because remove changes the list.
		remove(plots.toArray(new Plot[0]));
		colorIndex = 0;
		zoom = null;
	}

	// -- options

	public void setTitle(String title) {
		this.title = title;
		redraw();
	}

	/** Fixes the x range instead of fitting it to the data. */
	public void setXMinMax(double min, double max) {
		xMinMax = new double[] { min, max };
		redraw();
	}

	/** Fixes the y range instead of fitting it to the data. */
	public void setYMinMax(double min, double max) {
		yMinMax = new double[] { min, max };
		redraw();
	}

	public void showTitle(boolean show) {
		showTitle = show;
		redraw();
	}

	public void showLegend(boolean show) {
		showLegend = show;
		redraw();
	}

	/** Whether plots with {@link Plot#LABELS} write their values. */
	public void showDataLabels(boolean show) {
		showDataLabels = show;
		redraw();
	}

	boolean isShowDataLabels() {
		return showDataLabels;
	}

	/** Whether the ends of the x axis are labelled with their values. */
	public void showXLabel(boolean show) {
		showXLabel = show;
		redraw();
	}

	/** Whether the ends of the y axis are labelled with their values. */
	public void showYLabel(boolean show) {
		showYLabel = show;
		redraw();
	}

	/** Whether the vertical grid lines are labelled below the plot area. */
	public void showXGridLabels(boolean show) {
		showXGridLabels = show;
		redraw();
	}

	/** Whether the horizontal grid lines are labelled left of the plot area. */
	public void showYExternalGridLabels(boolean show) {
		showYExternalGridLabels = show;
		redraw();
	}

	/** Whether the horizontal grid lines are labelled inside the plot area. */
	public void showYInternalGridLabels(boolean show) {
		showYInternalGridLabels = show;
		redraw();
	}

	/** Whether the x values at the edges of a selection are written. */
	public void showSelectionLabels(boolean show) {
		showSelectionLabels = show;
		redraw();
	}

	public void setZoomOnSelection(boolean zoom) {
		// Takes effect at the next mouse release, so no redraw.
		zoomOnSelection = zoom;
	}

	public void setDoubleClickZoomOut(boolean zoomOut) {
		doubleClickZoomOut = zoomOut;
	}

	/** Whether a selection shows as a rectangle; otherwise as lines at its edges. */
	public void useRubberBandSelection(boolean use) {
		rubberBand = use;
	}

	public void setChartAreaBackgroundColor(RGB rgb) {
		chartBackground = rgb;
		redraw();
	}

	public void setPlotAreaBackgroundColor(RGB rgb) {
		plotBackground = rgb;
		redraw();
	}

	public int getMinimumWidth() {
		return 100;
	}

	public int getMinimumHeight() {
		GC gc = new GC(this);
		// Room for four lines of text plus the margins.
		int h = gc.getFontMetrics().getHeight();
		gc.dispose();
		return 4 * h + 2 * MARGIN;
	}

	// -- drawing

	/** Maps data values to pixels of the plot area. */
	static final class Axes {
		final Rectangle area;
		final double xMin, xMax, yMin, yMax;

		Axes(Rectangle area, double xMin, double xMax, double yMin, double yMax) {
			this.area = area;
			this.xMin = xMin;
			this.xMax = xMax;
			this.yMin = yMin;
			this.yMax = yMax;
		}

		int toX(double x) {
			// xMin maps to the left pixel column and xMax to the right one; the span must not be
			// zero.
			return area.x + (int) Math.round((x - xMin) * (area.width - 1) / (xMax - xMin));
		}

		int toY(double y) {
			// Inverted, as pixel rows grow downward: with area.y 10, height 101 and y from 0 to
			// 100, y = 0 maps to row 110 and y = 100 to row 10.
			return area.y + area.height - 1 - (int) Math.round((y - yMin) * (area.height - 1) / (yMax - yMin));
		}

		double fromX(int x) {
			// Math.max keeps a one-pixel-wide area from dividing by zero.
			return xMin + (x - area.x) * (xMax - xMin) / Math.max(1, area.width - 1);
		}
	}

	/** The range of all plots along one axis, fixed, zoomed or fitted with 0 included for y. */
	private double[] range(boolean x) {
		// Zoom applies to x only and overrides a fixed range.
		if (x && zoom != null) {
			return zoom;
		}
		double[] fixed = x ? xMinMax : yMinMax;
		if (fixed != null) {
			return fixed;
		}
		// y starts at 0 so the fitted range always includes it; x has no such pull.
		double min = x ? Double.MAX_VALUE : 0;
		double max = x ? -Double.MAX_VALUE : 0;
		for (Plot next : plots) {
			double[] r = x ? next.getXRange() : next.getYRange();
			if (r != null) {
				min = Math.min(min, r[0]);
				max = Math.max(max, r[1]);
			}
		}
		if (min > max) {
			// No plot had a range, as with only pies or empty sets.
			return new double[] { 0, 1 };
		}
		// A single value is widened by one: all points at x = 5 give [5, 6].
		return new double[] { min, max > min ? max : min + 1 };
	}

	private void paint(GC gc) {
		// Cleared so mouse handling stays off unless an xy plot is laid out below.
		axes = null;
		Rectangle client = getClientArea();
		gc.setBackground(new Color(chartBackground));
		gc.fillRectangle(client);
		gc.setForeground(getForeground());
		int h = gc.getFontMetrics().getHeight();
		Rectangle area = new Rectangle(client.x + MARGIN, client.y + MARGIN, client.width - 2 * MARGIN, client.height - 2 * MARGIN);
		if (showTitle && title != null) {
			gc.drawString(title, client.x + (client.width - gc.textExtent(title).x) / 2, area.y, true);
			area.y += h + MARGIN;
			area.height -= h + MARGIN;
		}
		// The legend takes its width from the right of the area before the plots are laid out.
		if (showLegend) {
			int width = legendWidth(gc);
			area.width -= width;
			drawLegend(gc, new Point(area.x + area.width + MARGIN, area.y));
		}
		List<Plot> pies = new ArrayList<>();
		boolean xy = false;
		for (Plot next : plots) {
			if (next.isXY()) {
				xy = true;
			} else {
				pies.add(next);
			}
		}
		if (xy) {
			drawXY(gc, area, h);
		}
		// Pies are drawn only when there is no xy plot, each in an equal share of the width.
		for (int i = 0; !xy && i < pies.size(); i++) {
			int w = area.width / pies.size();
			pies.get(i).draw(gc, new Rectangle(area.x + i * w, area.y, w, area.height));
		}
	}

	private void drawXY(GC gc, Rectangle area, int h) {
		double[] xr = range(true);
		double[] yr = range(false);
		int labelWidth = 0;
		for (int i = 0; i <= GRID_LINES; i++) {
			// The widest of the six y labels sets the left margin, so none is cut off.
			labelWidth = Math.max(labelWidth, gc.textExtent(Plot.format(yr[0] + i * (yr[1] - yr[0]) / GRID_LINES)).x);
		}
		int left = showYExternalGridLabels || showYLabel ? labelWidth + MARGIN : 0;
		int bottom = showXGridLabels || showXLabel ? h : 0;
		// At least 2 pixels each way, so the Axes divisors stay positive.
		Rectangle plot = new Rectangle(area.x + left, area.y, Math.max(2, area.width - left), Math.max(2, area.height - bottom));
		axes = new Axes(plot, xr[0], xr[1], yr[0], yr[1]);
		gc.setBackground(new Color(plotBackground));
		gc.fillRectangle(plot);
		Color gridColor = getDisplay().getSystemColor(SWT.COLOR_GRAY);
		for (int i = 0; i <= GRID_LINES; i++) {
			double y = yr[0] + i * (yr[1] - yr[0]) / GRID_LINES;
			double x = xr[0] + i * (xr[1] - xr[0]) / GRID_LINES;
			gc.setForeground(gridColor);
			gc.drawLine(plot.x, axes.toY(y), plot.x + plot.width - 1, axes.toY(y));
			gc.drawLine(axes.toX(x), plot.y, axes.toX(x), plot.y + plot.height - 1);
			gc.setForeground(getForeground());
			String yText = Plot.format(y);
			boolean end = i == 0 || i == GRID_LINES;
			if (showYExternalGridLabels || (end && showYLabel)) {
				gc.drawString(yText, plot.x - MARGIN - gc.textExtent(yText).x, axes.toY(y) - h / 2, true);
			}
			if (showYInternalGridLabels && i > 0) {
				gc.drawString(yText, plot.x + 2, axes.toY(y), true);
			}
			if (showXGridLabels || (end && showXLabel)) {
				String xText = Plot.format(x);
				// Centred under its grid line but kept within the plot's width.
				int tx = Math.max(plot.x, Math.min(plot.x + plot.width - gc.textExtent(xText).x, axes.toX(x) - gc.textExtent(xText).x / 2));
				gc.drawString(xText, tx, plot.y + plot.height, true);
			}
		}
		// A fixed or zoomed range can put data outside it; clipping keeps all plot drawing inside
		// the plot area.
		gc.setClipping(plot);
		for (Plot next : plots) {
			if (next.isXY()) {
				next.draw(gc, axes);
			}
		}
		// Resets line width and style so the selection looks the same whatever the plots set.
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_SOLID);
		drawSelection(gc, plot, h);
		gc.setClipping((Rectangle) null);
		gc.setForeground(getForeground());
		gc.drawRectangle(plot.x, plot.y, plot.width - 1, plot.height - 1);
	}

	private List<Plot> named() {
		List<Plot> result = new ArrayList<>();
		for (Plot next : getPlots()) {
			if (next.getName() != null) {
				result.add(next);
			}
		}
		return result;
	}

	private int legendWidth(GC gc) {
		int width = 0;
		for (Plot next : named()) {
			width = Math.max(width, gc.textExtent(next.getName()).x + gc.getFontMetrics().getHeight() + 2 * MARGIN);
		}
		return width;
	}

	private void drawLegend(GC gc, Point at) {
		int h = gc.getFontMetrics().getHeight();
		int y = at.y;
		for (Plot next : named()) {
			gc.setBackground(next.getColor());
			gc.fillRectangle(at.x, y + 2, h - 4, h - 4);
			gc.setForeground(getForeground());
			gc.drawString(next.getName(), at.x + h, y, true);
			y += h;
		}
	}

	private void drawSelection(GC gc, Rectangle plot, int h) {
		// Nothing to show before an xy plot has been laid out.
		if (dragStart == null || dragEnd == null || axes == null) {
			return;
		}
		int a = Math.min(dragStart, dragEnd);
		int b = Math.max(dragStart, dragEnd);
		gc.setForeground(getForeground());
		if (rubberBand) {
			gc.setLineStyle(SWT.LINE_DOT);
			gc.drawRectangle(a, plot.y, b - a, plot.height - 1);
		} else {
			gc.drawLine(a, plot.y, a, plot.y + plot.height);
			gc.drawLine(b, plot.y, b, plot.y + plot.height);
		}
		if (showSelectionLabels) {
			gc.drawString(Plot.format(axes.fromX(a)), a + 2, plot.y, true);
			String end = Plot.format(axes.fromX(b));
			// The end label sits one line lower and right-aligned so the two labels do not overlap
			// on a narrow selection.
			gc.drawString(end, b - 2 - gc.textExtent(end).x, plot.y + h, true);
		}
	}

	private void mouse(Event e) {
		// Mouse input has no meaning until an xy plot has been laid out.
		if (axes == null) {
			return;
		}
		switch (e.type) {
		case SWT.MouseDown:
			// Only a left-button press inside the plot area starts a selection.
			if (e.button == 1 && axes.area.contains(e.x, e.y)) {
				dragStart = e.x;
				dragEnd = e.x;
				dragging = true;
			}
			break;
		case SWT.MouseMove:
			if (dragging) {
				// Clamped so the selection, and any zoom made from it, stays within the current x
				// range.
				dragEnd = Math.max(axes.area.x, Math.min(axes.area.x + axes.area.width - 1, e.x));
				redraw();
			}
			break;
		case SWT.MouseUp:
			if (!dragging) {
				break;
			}
			dragging = false;
			// A drag of three pixels or fewer counts as a click and clears the selection; with
			// zoom off a longer drag stays selected.
			if (zoomOnSelection && Math.abs(dragEnd - dragStart) > 3) {
				zoom = new double[] { axes.fromX(Math.min(dragStart, dragEnd)), axes.fromX(Math.max(dragStart, dragEnd)) };
				dragStart = null;
				dragEnd = null;
			} else if (Math.abs(dragEnd - dragStart) <= 3) {
				dragStart = null;
				dragEnd = null;
			}
			redraw();
			break;
		// Of the registered listeners, only double clicks reach here.
		default:
			if (doubleClickZoomOut) {
				zoom = null;
				dragStart = null;
				dragEnd = null;
				redraw();
			}
		}
	}
}
