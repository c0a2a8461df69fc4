/*
 * Keeps one SelectionFigure per selected component, paints them together and tracks the union of
 * their bounds. The list is rebuilt whenever the model marks the selection flag dirty or the
 * SceneBoundsCache reports changed entries, reading the selected components under the context's
 * read access and their bounds from the cache.
 */
package com.brarovia.tad.tools.qml.sim.internal.paint;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.internal.SceneBoundsCache;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.GC;

/**
 * 
 * Handles selected component phase: it also knows that there might be multiple selected components.
 * 
 */
public class SelectionFigurePainter implements Figure, IModelListener, SceneBoundsCache.Listener {

	private static Logger logger = Logger.getLogger("simulator.hud");

	/**
	 * Allows to observe changes on model.
	 */
	private final ModelNotifier notifier;
	private final IQMLModelContext modelCtx;
	private SceneBoundsCache boundsCache;

	private List<Figure> selection = new LinkedList<Figure>();

	/**
	 * Starts as an empty rectangle but becomes null after an update in which no selected component
	 * has cached bounds.
	 */
	private Rectangle bounds = new Rectangle(0f, 0f, 0f, 0f);

	public SelectionFigurePainter(final ModelNotifier notifier,
			final IQMLModelContext modelCtx,
			SceneBoundsCache boundsCache) {
		this.notifier = notifier;
		this.modelCtx = modelCtx;

		this.boundsCache = boundsCache;
		// A null cache fails construction, because every later selection update reads bounds from
		// it.
		if (this.boundsCache == null) {
			throw new IllegalStateException("Cannot access bounds cache service.");
		}
		this.boundsCache.addListener(this);
	}

	@Override
	public void draw(GC gc, Rectangle clip, ResourcePallet pallet, float zoom) {
		for (Figure figure : selection) {
			figure.draw(gc, clip, pallet, zoom);
		}
	}

	@Override
	public Rectangle getBounds() {
		return bounds;
	}

	@Override
	public boolean intersects(Rectangle area) {
		// bounds are null when nothing is selected
		return bounds != null && bounds.intersects(area);
	}

	@Override
	public void dispose() {
		if (boundsCache != null) {
			boundsCache.removeListener(this);
		}
	}
	
	public ModelNotifier getModelNotifier() {
		return notifier;
	}

	@Override
	public void modelChanged(IModelChangeEvent event) {
		IQMLModelContext context = event.getContext();
		// Other model changes are ignored; only a dirty selection flag triggers a rebuild.
		if (event.isDirty(context.getModel().getSelectionFlag())) {
			logger.finer("Processing selection change based on model.");
			// means selection has changed
			updateSelection(context);
		}
	}


	private void updateSelection(final IQMLModelContext context) {
		final List<IComponent> list = new LinkedList<IComponent>();

		// Only copying the component list happens under read access; the bounds lookups and figure
		// creation run after it.
		context.readAccess(new Runnable() {
			public void run() {
				list.addAll(context.getModel().getSelectedComponentList());
			}
		});

		List<SelectionFigure> selectionFigures = new LinkedList<SelectionFigure>();

		Rectangle inclusiveRect = null;
		Bounds bounds;
		for (IComponent component : list) {
			bounds = boundsCache.getBounds(component);
			// Components without cached bounds get no figure and do not widen the union.
			if (bounds != null) {
				selectionFigures.add(new SelectionFigure(bounds));
				if (inclusiveRect == null) {
					inclusiveRect = bounds.copyAsRect();
				}
				else {
					// The first bounds found seed the union, and each later one is added to it.
					inclusiveRect.add(bounds.copyAsRect());
				}
			}
		}

		// The old figures are replaced only once the new list is complete.
		selection.clear();
		selection.addAll(selectionFigures);

		this.bounds = inclusiveRect;
		logger.fine(String.format("New selection bounds %s represents following selection: %s", this.bounds, selection));
	}


	@Override
	public void entriesChanged() {
		logger.finer("Processing selection change based on bounds cache change.");
		// A bounds change carries no model event, so the context passed at construction is used
		// instead.
		updateSelection(modelCtx);
	}
	
}
