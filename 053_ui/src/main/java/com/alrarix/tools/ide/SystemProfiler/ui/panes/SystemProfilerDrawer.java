package com.alrarix.tools.ide.SystemProfiler.ui.panes;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilter;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceEventIterator;
import com.alrarix.tools.ide.SystemProfiler.core.properties.SystemProfilerProperties;
import com.alrarix.tools.ide.SystemProfiler.ui.filters.ITraceFilterUIManager;
import com.alrarix.tools.utils.TimeFmt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Draws a timeline: a time axis on top, one row per drawable element that the window's trace
 * filter shows (names on the left), the events as ticks, the selected range and the search
 * matches. A click on a name selects the element (with Ctrl, adds it); a drag over the rows
 * selects a time range; a double click zooms to the selected range, or out to the whole trace;
 * Ctrl with the mouse wheel zooms. The horizontal scroll bar moves the visible range.
 */
public class SystemProfilerDrawer implements ISystemProfilerDrawer {
	public static final String TIMELINE_PROPERTIES = "com.alrarix.tools.ide.SystemProfiler.Timeline.properties.Timeline"; //$NON-NLS-1$
	/**
	 * Pixels above the first row, kept for the time axis. Clicks here start nothing.
	 */
	static final int HEADER_HEIGHT = 22;
	/**
	 * Pixels on the left kept for names. Time x coordinates start here.
	 */
	static final int NAME_WIDTH = 200;
	static final int ROW_HEIGHT = 18;
	/**
	 * Pixels that each level of nesting indents a name.
	 */
	static final int INDENT = 12;
	/**
	 * The horizontal bar's range, mapped linearly onto the trace. For example, value 5000 starts
	 * at the trace's middle cycle.
	 */
	static final int SCROLL_RANGE = 10000;
	/**
	 * The most event ticks one paint draws, so a dense range cannot stall the UI thread.
	 */
	static final int MAX_EVENT_TICKS = 100000;

	protected Canvas fCanvas;
	protected PaneInfo fInfo;
	protected SystemProfilerPane fPane;
	List<ITraceElement> fRows = new ArrayList<ITraceElement>();
	boolean fDragging;
	long fDragStart;
	long fDragEnd;
	/**
	 * The selection a drag replaced, kept so a double click can restore it.
	 */
	ITimeRangeSelection fReplaced;

	final MouseListener fMouse = new MouseListener() {
		public void mouseDown(MouseEvent e) {
			// Only the left button reacts, and only below the time axis.
			if (e.button != 1 || e.y < HEADER_HEIGHT)
				return;
			if (e.x < NAME_WIDTH) {
				ITraceElement row = rowAt(e.y);
				// A click below the last row clears the selection, even with Ctrl.
				fInfo.getElementsStates().select(row == null ? new ITraceElement[0] : new ITraceElement[] { row },
						row != null && (e.stateMask & SWT.CTRL) != 0);
			} else {
				fDragging = true;
				// A drag starts as a zero-length range at the clicked cycle.
				fDragStart = fDragEnd = xToCycle(e.x);
			}
		}

		public void mouseUp(MouseEvent e) {
			if (!fDragging)
				return;
			fDragging = false;
			fDragEnd = xToCycle(e.x);
			// Keep the selection being replaced; a double click restores it.
			fReplaced = fInfo.getTimeRangeSelection();
			fInfo.setTimeRangeSelection(new TimeRangeSelection(fInfo.getEventProvider(), fDragStart, fDragEnd));
		}

		public void mouseDoubleClick(MouseEvent e) {
			if (e.x < NAME_WIDTH)
				return;
			// on the rows, the first click replaced the selection and the second press began a drag
			if (e.y >= HEADER_HEIGHT && fReplaced != null)
				fInfo.setTimeRangeSelection(fReplaced);
			// Ends the drag that the second press began, so the mouse up that follows selects
			// nothing.
			fDragging = false;
			ITraceEventProvider p = fInfo.getEventProvider();
			ITimeRangeSelection sel = fInfo.getTimeRangeSelection();
			// A zero-length or missing selection zooms out to the whole trace.
			boolean toSelection = sel != null && sel.getEndCycle() > sel.getStartCycle();
			fInfo.setVisibleRange(toSelection ? sel : new TimeRangeSelection(p, p.getStartCycle(), p.getEndCycle()));
		}
	};

	final MouseMoveListener fMouseMove = e -> {
		if (fDragging) {
			fDragEnd = xToCycle(e.x);
			// The repaint shows the dragged range. The selection itself changes only on mouse up.
			fCanvas.redraw();
		}
	};

	final MouseWheelListener fWheel = e -> {
		// A plain wheel scrolls as usual. Only Ctrl over the timeline zooms.
		if ((e.stateMask & SWT.CTRL) == 0 || e.x < NAME_WIDTH)
			return;
		// Wheel up halves the visible span and wheel down doubles it, both around the cycle under
		// the pointer.
		zoom(xToCycle(e.x), e.count > 0 ? 0.5 : 2.0);
	};

	final SelectionListener fHScroll = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			ITraceEventProvider p = fInfo.getEventProvider();
			ITimeRangeSelection vis = fInfo.getVisibleRange();
			long total = p.getEndCycle() - p.getStartCycle();
			long span = vis.getEndCycle() - vis.getStartCycle();
			// Bar value to cycle. For example, value 2500 on a trace of cycles 0 to 8000 starts at
			// 2000.
			long start = p.getStartCycle() + (long) ((double) fCanvas.getHorizontalBar().getSelection() * total / SCROLL_RANGE);
			// Clamped so the span keeps its length and stays inside the trace.
			start = Math.max(p.getStartCycle(), Math.min(start, p.getEndCycle() - span));
			// A move that rounds to the same start fires no event.
			if (start != vis.getStartCycle())
				fInfo.setVisibleRange(new TimeRangeSelection(p, start, start + span));
		}
	};

	final SelectionListener fVScroll = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			fCanvas.redraw();
		}
	};

	final ControlListener fResize = new ControlAdapter() {
		public void controlResized(ControlEvent e) {
			updateScrollBars();
		}
	};

	public void initialize(Canvas canvas, PaneInfo info) {
		fCanvas = canvas;
		fInfo = info;
		// The pane must have set itself as the canvas data before this call.
		fPane = (SystemProfilerPane) canvas.getData();
		canvas.addMouseListener(fMouse);
		canvas.addMouseMoveListener(fMouseMove);
		canvas.addMouseWheelListener(fWheel);
		canvas.addControlListener(fResize);
		if (canvas.getHorizontalBar() != null)
			canvas.getHorizontalBar().addSelectionListener(fHScroll);
		if (canvas.getVerticalBar() != null)
			canvas.getVerticalBar().addSelectionListener(fVScroll);
		// Rows are computed here so clicks work before the first paint. Each paint computes them
		// again.
		fRows = computeRows();
		updateScrollBars();
	}

	public void dispose() {
		// Calling into a disposed canvas would throw, so nothing is removed then.
		if (fCanvas == null || fCanvas.isDisposed())
			return;
		fCanvas.removeMouseListener(fMouse);
		fCanvas.removeMouseMoveListener(fMouseMove);
		fCanvas.removeMouseWheelListener(fWheel);
		fCanvas.removeControlListener(fResize);
		if (fCanvas.getHorizontalBar() != null)
			fCanvas.getHorizontalBar().removeSelectionListener(fHScroll);
		if (fCanvas.getVerticalBar() != null)
			fCanvas.getVerticalBar().removeSelectionListener(fVScroll);
	}

	/** Makes the visible range the given factor of its length, keeping the cycle in place. */
	void zoom(long around, double factor) {
		ITraceEventProvider p = fInfo.getEventProvider();
		ITimeRangeSelection vis = fInfo.getVisibleRange();
		// Each side scales by the factor. For example, around 600 in 0..1000 with factor 0.5 gives
		// 300..800.
		long start = around - (long) ((around - vis.getStartCycle()) * factor);
		long end = around + (long) ((vis.getEndCycle() - around) * factor);
		// Zooming in stops below a span of two cycles.
		if (end - start < 2)
			return;
		// Clamped to the trace, so zooming out near an end gives a shorter span than asked.
		fInfo.setVisibleRange(new TimeRangeSelection(p, Math.max(p.getStartCycle(), start), Math.min(p.getEndCycle(), end)));
	}

	/** The part of the canvas that shows time. */
	public Rectangle getTimelineArea() {
		Rectangle c = fCanvas.getClientArea();
		// At least one pixel each way, so divisions by width or height never see zero.
		return new Rectangle(NAME_WIDTH, HEADER_HEIGHT, Math.max(1, c.width - NAME_WIDTH), Math.max(1, c.height - HEADER_HEIGHT));
	}

	public int cycleToX(long cycle) {
		ITimeRangeSelection vis = fInfo.getVisibleRange();
		Rectangle area = getTimelineArea();
		// A zero-length span counts as one cycle.
		long span = Math.max(1, vis.getEndCycle() - vis.getStartCycle());
		// For example, cycle 150 in 100..300 on a 400-pixel area lands 100 pixels right of the
		// name column.
		return area.x + (int) ((double) (cycle - vis.getStartCycle()) * area.width / span);
	}

	public long xToCycle(int x) {
		ITimeRangeSelection vis = fInfo.getVisibleRange();
		Rectangle area = getTimelineArea();
		long cycle = vis.getStartCycle() + (long) ((double) (x - area.x) * (vis.getEndCycle() - vis.getStartCycle()) / area.width);
		// Clamped, so an x in the name column maps to the visible start.
		return Math.max(vis.getStartCycle(), Math.min(vis.getEndCycle(), cycle));
	}

	/** @return where the element's row is on the canvas, or null when it has none */
	public Rectangle getRowBounds(ITraceElement element) {
		int i = fRows.indexOf(element);
		if (i < 0)
			return null;
		Rectangle area = getTimelineArea();
		return new Rectangle(area.x, rowY(i), area.width, ROW_HEIGHT);
	}

	int rowY(int row) {
		ScrollBar vbar = fCanvas.getVerticalBar();
		// Rows scroll under the header by the vertical bar's value.
		return HEADER_HEIGHT + row * ROW_HEIGHT - (vbar != null ? vbar.getSelection() : 0);
	}

	ITraceElement rowAt(int y) {
		// Division truncates toward zero, e.g. y 10 pixels above the first row gives 0, so the
		// check on y is needed.
		int i = (y - rowY(0)) / ROW_HEIGHT;
		return y >= rowY(0) && i < fRows.size() ? fRows.get(i) : null;
	}

	/** The drawable elements the filter shows, each followed by its children. */
	List<ITraceElement> computeRows() {
		List<ITraceElement> rows = new ArrayList<ITraceElement>();
		ITraceFilter filter = getFilter();
		addRows(rows, fInfo.getEventProvider().getTraceElementManager().getRootElements(), filter);
		return rows;
	}

	private void addRows(List<ITraceElement> rows, ITraceElement[] elements, ITraceFilter filter) {
		for (int i = 0; i < elements.length; i++) {
			// Children are visited even when their parent gets no row.
			if (fPane.isDrawable(elements[i]) && (filter == null || filter.select(elements[i])))
				rows.add(elements[i]);
			addRows(rows, elements[i].getChildren(), filter);
		}
	}

	/**
	 * The filter of the window whose shell holds this canvas. Null when no window does, and then
	 * every drawable element gets a row.
	 */
	ITraceFilter getFilter() {
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i].getShell() == fCanvas.getShell())
				return ITraceFilterUIManager.INSTANCE.getActiveTraceFilter(windows[i]).getFilter();
		}
		return null;
	}

	void updateScrollBars() {
		ScrollBar hbar = fCanvas.getHorizontalBar();
		if (hbar != null) {
			ITraceEventProvider p = fInfo.getEventProvider();
			ITimeRangeSelection vis = fInfo.getVisibleRange();
			long total = Math.max(1, p.getEndCycle() - p.getStartCycle());
			// The thumb and the value share SCROLL_RANGE's scale. For example, 1000 visible of
			// 4000 cycles gives a thumb of 2500.
			int thumb = (int) Math.max(1, (vis.getEndCycle() - vis.getStartCycle()) * SCROLL_RANGE / total);
			int sel = (int) ((vis.getStartCycle() - p.getStartCycle()) * SCROLL_RANGE / total);
			hbar.setValues(sel, 0, SCROLL_RANGE, Math.min(thumb, SCROLL_RANGE), Math.max(1, thumb / 10), Math.max(1, thumb));
		}
		ScrollBar vbar = fCanvas.getVerticalBar();
		if (vbar != null) {
			int visible = getTimelineArea().height;
			// The maximum is at least one page, so a short list cannot scroll. One row per step.
			vbar.setValues(vbar.getSelection(), 0, Math.max(visible, fRows.size() * ROW_HEIGHT), visible, ROW_HEIGHT, visible);
		}
	}

	protected Color propertyColor(String name, Color fallback) {
		SystemProfilerProperties props = SystemProfilerProperties.getProperties(TIMELINE_PROPERTIES, fInfo.getResource());
		Object rgb = props != null ? props.getPropertyData(name) : null;
		// Falls back when the property is missing or is not an RGB.
		return rgb instanceof RGB ? new Color((RGB) rgb) : fallback;
	}

	public void paint(GC gc) {
		// Rows and bars are rebuilt on every paint, so changes to the filter or the element tree
		// show on the next repaint.
		fRows = computeRows();
		updateScrollBars();
		Rectangle client = fCanvas.getClientArea();
		Rectangle area = getTimelineArea();
		ITraceEventProvider provider = fInfo.getEventProvider();
		ITimeRangeSelection vis = fInfo.getVisibleRange();
		Color fg = fPane.getForegroundColor() != null ? fPane.getForegroundColor() : fCanvas.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		gc.setForeground(fg);

		// time axis
		int ticks = Math.max(1, area.width / 120);
		for (int i = 0; i <= ticks; i++) {
			long cycle = vis.getStartCycle() + (vis.getEndCycle() - vis.getStartCycle()) * i / ticks;
			int x = cycleToX(cycle);
			gc.drawLine(x, HEADER_HEIGHT - 5, x, HEADER_HEIGHT);
			String label = TimeFmt.toString(TraceUtil.cycle2ns(cycle, provider, true));
			int w = gc.textExtent(label).x;
			// Labels are kept between the name column and the canvas's right edge.
			gc.drawText(label, Math.max(area.x, Math.min(x - w / 2, client.width - w)), 2, true);
		}
		gc.drawLine(0, HEADER_HEIGHT, client.width, HEADER_HEIGHT);

		// rows
		gc.setClipping(0, HEADER_HEIGHT + 1, client.width, client.height);
		Map<ITraceElement, Integer> rowOf = new HashMap<ITraceElement, Integer>();
		for (int i = 0; i < fRows.size(); i++) {
			ITraceElement e = fRows.get(i);
			rowOf.put(e, i);
			int y = rowY(i);
			// Rows off the canvas are skipped, but they keep their index for the event ticks
			// below.
			if (y + ROW_HEIGHT < HEADER_HEIGHT || y > client.height)
				continue;
			if (fInfo.getElementsStates().isSelected(e) && fPane.getSelectionColor() != null) {
				gc.setBackground(fPane.getSelectionColor());
				gc.fillRectangle(0, y, NAME_WIDTH, ROW_HEIGHT);
			}
			int depth = 0;
			// Depth counts every ancestor, including ones that have no row.
			for (ITraceElement p = e.getParent(); p != null; p = p.getParent())
				depth++;
			gc.setForeground(fg);
			gc.drawText(e.getName(), 4 + depth * INDENT, y + 2, true);
			drawRow(gc, e, new Rectangle(area.x, y, area.width, ROW_HEIGHT), vis.getStartCycle(), vis.getEndCycle());
		}

		// events
		if (fInfo.isShowEvents()) {
			gc.setForeground(propertyColor("Event", fg)); //$NON-NLS-1$
			TraceEventIterator it = new TraceEventIterator(provider, vis.getStartCycle(), vis.getEndCycle(), null);
			// Reads at most MAX_EVENT_TICKS events, however many the range holds.
			for (int n = 0; it.hasNext() && n < MAX_EVENT_TICKS; n++) {
				TraceEvent ev = (TraceEvent) it.next();
				// Events of elements without a row are skipped.
				Integer row = rowOf.get(ev.getOwner());
				if (row != null) {
					int x = cycleToX(ev.getCycle());
					gc.drawLine(x, rowY(row), x, rowY(row) + 3);
				}
			}
		}

		// selected range and search matches
		long selStart = -1, selEnd = -1;
		// A drag in progress is shown instead of the stored selection.
		if (fDragging) {
			selStart = Math.min(fDragStart, fDragEnd);
			selEnd = Math.max(fDragStart, fDragEnd);
		} else if (fInfo.getTimeRangeSelection() != null) {
			selStart = fInfo.getTimeRangeSelection().getStartCycle();
			selEnd = fInfo.getTimeRangeSelection().getEndCycle();
		}
		// The range and the matches draw only over the timeline column, header included.
		gc.setClipping(area.x, 0, area.width, client.height);
		// Minus one stands for no range.
		if (selStart >= 0) {
			int x0 = cycleToX(selStart), x1 = cycleToX(selEnd);
			if (fPane.getRangeSelectionColor() != null) {
				gc.setAlpha(70);
				gc.setBackground(fPane.getRangeSelectionColor());
				// At least one pixel wide, so a zero-length range stays visible.
				gc.fillRectangle(x0, HEADER_HEIGHT, Math.max(1, x1 - x0), client.height);
				gc.setAlpha(255);
			}
			if (fPane.getRangeMarkersColor() != null)
				gc.setForeground(fPane.getRangeMarkersColor());
			gc.drawLine(x0, 0, x0, client.height);
			gc.drawLine(x1, 0, x1, client.height);
		}
		long[] matches = fInfo.getSearchResults();
		if (fPane.getSearchMarkersColor() != null)
			gc.setForeground(fPane.getSearchMarkersColor());
		for (int i = 0; i < matches.length; i++) {
			// Only matches inside the visible range are drawn.
			if (matches[i] >= vis.getStartCycle() && matches[i] <= vis.getEndCycle()) {
				int x = cycleToX(matches[i]);
				gc.drawLine(x, HEADER_HEIGHT, x, client.height);
			}
		}
		// Resets clipping so later drawing, such as the IPC drawer's, is not cut off.
		gc.setClipping((Rectangle) null);
	}

	/**
	 * Draws what an element did between two cycles into its row; this one draws its time line.
	 */
	protected void drawRow(GC gc, ITraceElement element, Rectangle row, long startCycle, long endCycle) {
		// The Timeline property sets the colour; gray when it is unset.
		gc.setForeground(propertyColor("Timeline", fCanvas.getDisplay().getSystemColor(SWT.COLOR_GRAY))); //$NON-NLS-1$
		gc.drawLine(row.x, row.y + row.height / 2, row.x + row.width, row.y + row.height / 2);
	}
}
