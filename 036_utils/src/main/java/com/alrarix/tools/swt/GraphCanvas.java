package com.alrarix.tools.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Draws series of indexed points as lines, with a title, axis captions and axis end labels from
 * its label provider, and a context menu of {@link IGraphCanvasAction}s. By default each series
 * gets its own horizontal band; {@link #GRAPH_STYLE_COMPOSITE} draws them all over one plot.
 */
public class GraphCanvas extends Canvas {

	/** Draws all series over one plot area. */
	public static final int GRAPH_STYLE_COMPOSITE = 1;

	private static final int GRAPH_STYLE_BANDS = 0;
	private static final int MARGIN = 4;

	private final List<IGraphCanvasData> data = new ArrayList<>();
	private final List<IGraphCanvasAction> actions = new ArrayList<>();
	private final MenuManager menu = new MenuManager();
	private IGraphCanvasAxisLabelProvider labels;
	private int graphStyle = GRAPH_STYLE_BANDS;

	public GraphCanvas(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addPaintListener(e -> paint(e.gc));
		setMenu(menu.createContextMenu(this));
		addListener(SWT.MenuDetect, e -> {
			Point p = toControl(e.x, e.y);
			IGraphCanvasData series = seriesAt(p);
			Point point = series == null ? null : pointAt(series, p);
			for (IGraphCanvasAction next : actions) {
				next.updateSelection(this, point == null ? null : series, point);
			}
		});
		addDisposeListener(e -> menu.dispose());
	}

	public void setGraphStyle(int style) {
		graphStyle = style;
		redraw();
	}

	public void addActionItem(IGraphCanvasAction action) {
		actions.add(action);
		menu.add(action);
	}

	/** Removes all series. */
	public void clear() {
		data.clear();
		redraw();
	}

	public void addGraphData(IGraphCanvasData series) {
		data.add(series);
		redraw();
	}

	public IGraphCanvasData[] getGraphData() {
		return data.toArray(new IGraphCanvasData[0]);
	}

	public void setAxisLabelProvider(IGraphCanvasAxisLabelProvider provider) {
		labels = provider;
		redraw();
	}

	private static final int TITLE = 0, X_CAPTION = 1, Y_CAPTION = 2, X_MIN = 3, X_MAX = 4, Y_MIN = 5, Y_MAX = 6;

	private String label(int which) {
		if (labels == null) {
			return null;
		}
		switch (which) {
		case TITLE: return labels.getTitle();
		case X_CAPTION: return labels.getXAxisLabel();
		case Y_CAPTION: return labels.getYAxisLabel();
		case X_MIN: return labels.getXAxisMinLabel();
		case X_MAX: return labels.getXAxisMaxLabel();
		case Y_MIN: return labels.getYAxisMinLabel();
		default: return labels.getYAxisMaxLabel();
		}
	}

	/** The area the series are drawn in, inside the room kept for the labels. */
	private Rectangle plotArea() {
		Rectangle r = getClientArea();
		GC gc = new GC(this);
		int h = gc.getFontMetrics().getHeight();
		int w = 0;
		for (int i = Y_MIN; i <= Y_MAX; i++) {
			w = label(i) == null ? w : Math.max(w, gc.textExtent(label(i)).x);
		}
		gc.dispose();
		int top = MARGIN + (label(TITLE) == null ? 0 : h) + (label(Y_CAPTION) == null ? 0 : h);
		int bottom = MARGIN + (label(X_MIN) == null && label(X_MAX) == null ? 0 : h) + (label(X_CAPTION) == null ? 0 : h);
		int left = MARGIN + w + (w > 0 ? MARGIN : 0);
		return new Rectangle(r.x + left, r.y + top, Math.max(1, r.width - left - MARGIN), Math.max(1, r.height - top - bottom));
	}

	/** The plot area of one series: the whole area, or its band. */
	private Rectangle area(Rectangle plot, int index) {
		if (graphStyle == GRAPH_STYLE_COMPOSITE || data.isEmpty()) {
			return plot;
		}
		int h = plot.height / data.size();
		return new Rectangle(plot.x, plot.y + index * h, plot.width, Math.max(1, h - 1));
	}

	private Point xRange() {
		Point result = null;
		for (IGraphCanvasData next : data) {
			Point r = next.getIndexRange();
			result = result == null ? new Point(r.x, r.y) : new Point(Math.min(result.x, r.x), Math.max(result.y, r.y));
		}
		return result == null ? new Point(0, 1) : new Point(result.x, Math.max(result.x + 1, result.y));
	}

	private Point yRange(IGraphCanvasData series) {
		int min = 0;
		int max = 1;
		for (IGraphCanvasData next : graphStyle == GRAPH_STYLE_COMPOSITE ? data : List.of(series)) {
			min = Math.min(min, next.getDataRange().x);
			max = Math.max(max, next.getDataRange().y);
		}
		return new Point(min, max);
	}

	private int toX(Rectangle area, Point xr, double x) {
		return area.x + (int) Math.round((x - xr.x) * (area.width - 1) / Math.max(1, xr.y - 1 - xr.x));
	}

	private int toY(Rectangle area, Point yr, double y) {
		return area.y + area.height - 1 - (int) Math.round((y - yr.x) * (area.height - 1) / (double) (yr.y - yr.x));
	}

	private void paint(GC gc) {
		Rectangle client = getClientArea();
		Rectangle plot = plotArea();
		gc.setForeground(getForeground());
		int h = gc.getFontMetrics().getHeight();
		int y = client.y + MARGIN;
		if (label(TITLE) != null) {
			gc.drawString(label(TITLE), client.x + (client.width - gc.textExtent(label(TITLE)).x) / 2, y, true);
			y += h;
		}
		if (label(Y_CAPTION) != null) {
			gc.drawString(label(Y_CAPTION), client.x + MARGIN, y, true);
		}
		if (label(Y_MAX) != null) {
			gc.drawString(label(Y_MAX), plot.x - MARGIN - gc.textExtent(label(Y_MAX)).x, plot.y, true);
		}
		if (label(Y_MIN) != null) {
			gc.drawString(label(Y_MIN), plot.x - MARGIN - gc.textExtent(label(Y_MIN)).x, plot.y + plot.height - h, true);
		}
		int below = plot.y + plot.height + 1;
		if (label(X_MIN) != null) {
			gc.drawString(label(X_MIN), plot.x, below, true);
		}
		if (label(X_MAX) != null) {
			gc.drawString(label(X_MAX), plot.x + plot.width - gc.textExtent(label(X_MAX)).x, below, true);
		}
		if (label(X_CAPTION) != null) {
			gc.drawString(label(X_CAPTION), plot.x + (plot.width - gc.textExtent(label(X_CAPTION)).x) / 2, below + h, true);
		}
		gc.drawRectangle(plot.x - 1, plot.y - 1, plot.width + 1, plot.height + 1);
		Point xr = xRange();
		for (int i = 0; i < data.size(); i++) {
			IGraphCanvasData series = data.get(i);
			Rectangle area = area(plot, i);
			Point yr = yRange(series);
			Point[] points = series.getGraphData();
			int[] line = new int[points.length * 2];
			for (int p = 0; p < points.length; p++) {
				line[2 * p] = toX(area, xr, points[p].x);
				line[2 * p + 1] = toY(area, yr, points[p].y);
			}
			gc.setForeground(series.getColor());
			gc.drawPolyline(line);
		}
	}

	private IGraphCanvasData seriesAt(Point p) {
		Rectangle plot = plotArea();
		if (data.isEmpty() || !plot.contains(p)) {
			return null;
		}
		if (graphStyle != GRAPH_STYLE_COMPOSITE) {
			return data.get(Math.min(data.size() - 1, (p.y - plot.y) / Math.max(1, plot.height / data.size())));
		}
		IGraphCanvasData best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (IGraphCanvasData next : data) {
			Point point = pointAt(next, p);
			if (point != null) {
				int distance = Math.abs(toY(plot, yRange(next), point.y) - p.y);
				if (distance < bestDistance) {
					best = next;
					bestDistance = distance;
				}
			}
		}
		return best;
	}

	/** The series' point whose index is under the pointer, or null. */
	private Point pointAt(IGraphCanvasData series, Point p) {
		Rectangle plot = plotArea();
		Point xr = xRange();
		int index = xr.x + (int) Math.round((p.x - plot.x) * (double) Math.max(1, xr.y - 1 - xr.x) / Math.max(1, plot.width - 1));
		for (Point next : series.getGraphData()) {
			if (next.x == index) {
				return next;
			}
		}
		return null;
	}
}
