/*
 * Default mouse strategy that draws a rubber-band rectangle while dragging and, on release,
 * selects either the element at the press point or all elements inside the dragged area. The
 * SelectionTool decides which of the two applies and supplies the selection mode. This strategy
 * accepts every event, does nothing on activation and hides the rectangle when deactivated.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.internal.SelectionTool.SelectionData;
import com.brarovia.tad.tools.qml.sim.internal.SingleElementSelectionHandler.Mode;

import org.eclipse.swt.widgets.Event;

/**
 * A simple selection strategy which handles drawing the brush and ultimately setting the
 * selection.
 */
class SelectionStrategy implements MouseHandlingStrategy {

	static final SelectionStrategy INSTANCE = new SelectionStrategy();

	public void mouseMoved(final Event event, final SelectionTool tool,
			final SelectionData data, final ToolClient client) {
		final Point origin = data.mouseDownOrigin;
		final Point target = new Point(event.x, event.y);
		// In area mode the rectangle spans the press point and the current pointer; on switching
		// to individual mode it is cleared, with a repaint only if it was showing.
		if (!tool.isIndividualSelection(event, data)) {
			data.painter.setRect(MathUtil.bounds(origin, target));
			tool.updateCanvas(event, client);
		} else if (data.painter.getBounds() != null) {
			data.painter.setRect(null);
			tool.updateCanvas(event, client);
		}
	}

	/** Sets the selection corresponding to the point or area. */
	public void mouseUp(final Event event, final SelectionTool tool, final SelectionData data,
			final ToolClient client) {
		final Point mouseUpOrigin = new Point(event.x, event.y);
		final Point mouseDownOrigin = data.mouseDownOrigin;
		final Mode mode = tool.getMode(event, data);
		// Individual selection looks only at the press point, so where the mouse was released does
		// not matter.
		if (tool.isIndividualSelection(event, data)) {
			SingleElementSelectionHandler.select(mouseDownOrigin, client, mode);
		} else {
			SingleElementSelectionHandler.selectArea(mouseDownOrigin, mouseUpOrigin, client, mode);
		}
	}

	public void activate(final Event event, final SelectionTool tool,
			final SelectionData data, final ToolClient client) {
		// Nothing to do...
	}

	public void deactivate(final Event event, final SelectionTool tool,
			final SelectionData data, final ToolClient client) {
		// The painter may be missing when deactivation happens, hence the check.
		if (data.painter != null) {
			data.painter.setRect(null);
		}
	}

	public boolean isApplicable(final Event event, final SelectionTool tool,
			final SelectionData data, final ToolClient client) {
		return true;
	}

}
