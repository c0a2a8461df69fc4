/*
 * Lets the user drag a selection to rearrange it within its container's layout, handing the drag
 * and the drop to a LayoutManipulator. activate adds one interaction painter per selected
 * component to the HUD and stores the painters, the lead bounds and the origin container in the
 * shared SelectionData; deactivate removes those painters and clears the fields. isApplicable
 * accepts a selection when the origin container uses absolute layout, or when all selected
 * components share one parent container that has a manipulator.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.internal.SelectionTool.SelectionData;
import com.brarovia.tad.tools.qml.sim.internal.paint.SelectionInteractionPainter;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

import org.eclipse.swt.widgets.Event;

/**
 * Strategy for doing "rearrange" actions on a collection of elements, e.g. changing their
 * position within a layout.
 */
class RearrangeStrategy implements MouseHandlingStrategy {

	/**
	 * Holds no state of its own; everything per-drag lives in the SelectionData passed to each
	 * call.
	 */
	static final MouseHandlingStrategy INSTANCE = new RearrangeStrategy();

	private static final String MOUSE_UP_TIMER_ID = "Interaction.RearrangeS.mouseUp"; //$NON-NLS-1$

	@Override
	public void mouseMoved(final Event event, final SelectionTool tool,
			final SelectionData data, final ToolClient client) {
		// The manipulator is asked only when the client is interactive and a press has been
		// recorded, but the canvas is refreshed on every move.
		if (client.isInteractive() && data.mouseDownOrigin != null) {
			LayoutManipulator lm = getManipulator(data, client);
			lm.mouseMoved(event, tool, data, client);
		}
		tool.updateCanvas(event, client);
	}
	
	private LayoutManipulator getManipulator(final SelectionData data, ToolClient client) {
		return client.readModel(new ToolClient.ModelReader<LayoutManipulator>() {
			@Override
			public LayoutManipulator read(IModel model) {
				LayoutManipulator lm = LayoutManipulator.get(data.targetContainer);
				// If the target container has no manipulator but the drag began in an
				// absolute-layout container, that origin container's manipulator is used instead;
				// the result can still report isNull.
				if (lm.isNull() && LayoutManipulator.isAbsoluteLayout(data.originContainer)) {
					lm = LayoutManipulator.get(data.originContainer);
				}
				return lm;
			}
		});
	}

	@Override
	public void mouseUp(final Event event, final SelectionTool tool, final SelectionData data,
			final ToolClient client) {
		// The timer is started before the manipulator handles the drop.
		Activator.getDefault().startTimer(MOUSE_UP_TIMER_ID);
		LayoutManipulator lm = getManipulator(data, client);
		lm.mouseUp(event, tool, data, client);
	}

	public void activate(final Event event, final SelectionTool tool,
			final SelectionData data, final ToolClient client) {

		SceneBoundsCache sbc = client.getService(SceneBoundsCache.class);
		List<Entry<Rectangle, SelectionInteractionPainter>> painters = new LinkedList<Entry<Rectangle,SelectionInteractionPainter>>();
		HUDPainter painter = client.getService(HUDPainter.class);
		
		boolean first = true; 
		// Components with no cached bounds get no painter, so painters can hold fewer entries than
		// the selection.
		for (IComponent component : data.workSelection) {
			Bounds bounds = sbc.getBounds(component);
			if (null != bounds) {
				// Cached bounds are mapped into scene coordinates with the current device origin
				// and zoom before painting.
				Rectangle rectangle = MathUtil.adaptToScene(bounds, data.deviceZero, data.deviceZoom);
				SelectionInteractionPainter sip = new SelectionInteractionPainter();
				sip.setRect(rectangle);
				painters.add(new AbstractMap.SimpleEntry<Rectangle, SelectionInteractionPainter>(rectangle, sip));
				painter.addFigure(sip);
				if (first) {
					// leadBounds keeps the unmapped cached bounds of the first selected component
					// that has any.
					data.leadBounds = bounds;
					first = false;
				}
			}
		}
		
		data.rearrangePainters = painters;
		// Records where the drag started, which getManipulator and isApplicable later test for
		// absolute layout.
		data.originContainer = data.targetContainer;
		tool.updateCanvas(event, client);
		
	}

	public void deactivate(final Event event, final SelectionTool tool,
			final SelectionData data, final ToolClient client) {
		
		List<Entry<Rectangle, SelectionInteractionPainter>> painters = data.rearrangePainters;
		// The list is null when activate never ran, so there are no figures to remove.
		if (painters != null) {
			HUDPainter service = client.getService(HUDPainter.class);
			for (Entry<Rectangle, SelectionInteractionPainter> painter : painters) {
				service.removeFigure(painter.getValue());
			}
		}
		
		data.rearrangePainters = null;
		data.leadBounds = null;
		tool.updateCanvas(event, client);
	}

	public boolean isApplicable(final Event event, final SelectionTool tool,
			final SelectionData data, final ToolClient client) {

		if (data.workSelection == null) {
			return false;
		}
		
		return client.readModel(new ToolClient.ModelReader<Boolean>() {

			@Override
			public Boolean read(IModel model) {
				
				if (LayoutManipulator.isAbsoluteLayout(data.originContainer)) {
					return true;
				}
				
				// Applicable if all of the selected elements have the same parent/container and that parent/container has a layout
				IComponent top = null;
				// For example, parents A, A pass and leave top as A, while A, B return false at
				// once; an empty selection leaves top null and yields false.
				for (IComponent component : data.workSelection) {
					IComponent p = DesignUtil.getParent(component);
					if (top != null) {
						if (!top.equals(p)) {
							return false;
						}
					} else {
						top = p;
					}
				}
				if (top != null && DesignUtil.isContainer(top)) {
					if (!LayoutManipulator.get(top).isNull()) {
						
						return true;
					}
				}
				
				return false;
			
			}
			
		});
	}

}
