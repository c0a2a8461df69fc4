package com.alrarix.tools.ide.SystemProfiler.ui.panes;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;

/**
 * A pane drawn on its canvas by a timeline drawer, with an IPC drawer on top. The pane keeps the
 * colours; the drawers find the pane as the canvas's data.
 */
public abstract class SystemProfilerPane implements ISystemProfilerPane, IPaneInfoListener {
	protected Canvas canvas;
	protected PaneInfo paneInfo;
	protected SystemProfilerDrawer drawer;
	protected IIPCDrawer ipcDrawer;
	protected Color backgroundColor;
	protected Color foregroundColor;
	protected Color selectionColor;

	/**
	 * Kept in a field so dispose removes the very listener that was added.
	 */
	final PaintListener fPaintListener = new PaintListener() {
		public void paintControl(PaintEvent e) {
			paint(e.gc);
		}
	};

	public void setPaneInfo(PaneInfo info) {
		if (paneInfo != null)
			paneInfo.removeListener(this);
		paneInfo = info;
		if (info != null)
			info.addListener(this);
	}

	public PaneInfo getPaneInfo() {
		return paneInfo;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public void createControls(Canvas l_canvas) {
		canvas = l_canvas;
		// Drawers read the pane back from the canvas data, so this must happen before they
		// initialize.
		canvas.setData(this);
		canvas.addPaintListener(fPaintListener);
	}

	protected void paint(GC gc) {
		if (backgroundColor != null)
			gc.setBackground(backgroundColor);
		// Without a colour, the GC's current background fills the canvas.
		gc.fillRectangle(canvas.getClientArea());
		// The timeline goes first; the IPC drawer paints over it.
		if (drawer != null)
			drawer.paint(gc);
		if (ipcDrawer != null)
			ipcDrawer.paint(gc);
	}

	/** Repaints the canvas; the flags tell what changed, and a full repaint covers them all. */
	public void redraw(int flags) {
		if (canvas != null && !canvas.isDisposed())
			canvas.redraw();
	}

	/** Repaints the part of the canvas that shows a cycle range. */
	public void redrawOnCycles(int flags, long startCycle, long endCycle) {
		if (canvas == null || canvas.isDisposed())
			return;
		if (drawer == null) {
			canvas.redraw();
			return;
		}
		int x0 = drawer.cycleToX(Math.min(startCycle, endCycle));
		int x1 = drawer.cycleToX(Math.max(startCycle, endCycle));
		// One pixel of margin on each side covers lines at the range ends. For example, x0 250 and
		// x1 260 redraw 249 to 261.
		canvas.redraw(x0 - 1, 0, x1 - x0 + 3, canvas.getClientArea().height, false);
	}

	/** Whether the element gets a row. */
	public abstract boolean isDrawable(ITraceElement element);

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	public Color getSelectionColor() {
		return selectionColor;
	}

	public abstract Color getRangeSelectionColor();

	public abstract Color getRangeMarkersColor();

	public abstract Color getSearchMarkersColor();

	public void dispose() {
		// Stops hearing pane info events before the drawers are disposed.
		setPaneInfo(null);
		if (ipcDrawer != null)
			ipcDrawer.dispose();
		if (drawer != null)
			drawer.dispose();
		ipcDrawer = null;
		drawer = null;
		if (canvas != null && !canvas.isDisposed())
			canvas.removePaintListener(fPaintListener);
	}
}
