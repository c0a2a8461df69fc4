/*
 * Draws snapping guidelines on the design canvas as dotted lines: every guideline the snapping
 * service knows in gray, then those matched by the last snap in orange. SnapResult guidelines are
 * registered with add. Then update keeps only those still near a point of the moved rectangle and
 * gives each a bounds rectangle spanning its nodes plus padding. The guideline-to-painter map is
 * shared between the update calls and draw and is guarded by mutex; draw copies the entries under
 * the lock and paints outside it.
 */
package com.brarovia.tad.tools.qml.sim.internal.snap;

import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.geom.SimpleRounder;
import com.brarovia.tad.tools.qml.sim.internal.CanvasAccessor;
import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;
import com.brarovia.tad.tools.qml.sim.internal.paint.Figure;
import com.brarovia.tad.tools.qml.sim.internal.paint.ResourcePallet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public final class SnappingPainter implements Figure {

	private static final int VISUAL_ADJUSTMENT = 10;
	/**
	 * Padding is applied at both ends of the span, hence twice VISUAL_ADJUSTMENT.
	 */
	private static final int VISUAL_ADJUSTMENT_TWICE = 20;
	private static final int PAINTER_DEFAULT_SIZE = 0;

	/**
	 * Paints one registered guideline; its bounds are only reported through getBounds, since
	 * paintGuideline spans the whole clip.
	 */
	private static class GuidelinePainter implements Figure {

		private final Guideline guideline;
		private Rectangle bounds;

		public GuidelinePainter(Guideline guideline) {
			this.guideline = guideline;
		}

		void updatePainterSizeAndLocation(Rectangle rec) {
			bounds = rec;
		}

		@Override
		public void draw(GC gc, Rectangle clip, ResourcePallet pallet, float zoom) {
			if (guideline != null) {
				paintGuideline(gc, clip, zoom, guideline);
			}
		}

		@Override
		public Rectangle getBounds() {
			return bounds;
		}

		@Override
		public boolean intersects(Rectangle area) {
			return true;
		}

		@Override
		public void dispose() {
			bounds = null;
		}

	}

	/**
	 * Keys keep insertion order; a null value marks a guideline that was added but not yet given
	 * bounds by update.
	 */
	private final Map<Guideline, GuidelinePainter> painters = new LinkedHashMap<Guideline, GuidelinePainter>();
	private final Object mutex = new Object();

	public void clear() {
		synchronized (mutex) {
			painters.clear();
		}
		// The repaint is requested outside the lock and is skipped when no canvas is available.
		CanvasAccessor canvas = DesignUtil.getCanvas();
		if (canvas != null) {
			canvas.update();
		}
	}

	public void add(Guideline... guidelines) {
		for (Guideline guideline : guidelines) {
			reconcile(guideline);
		}
	}

	private void reconcile(Guideline g) {
		synchronized (mutex) {
			if (!painters.containsKey(g)) {
				// Existing entries keep their painter.
				painters.put(g, null);
			}
		}
	}

	private void updatePainter(Guideline g, Rectangle bounds) {
		if (g == null || bounds == null) {
			return;
		}
		GuidelinePainter painter;
		synchronized (mutex) {
			painter = painters.get(g);
			if (painter == null) {
				painter = new GuidelinePainter(g);
				painters.put(g, painter);
			}
		}
		// Guidelines other than AbstractGuideline fall back to a span of 0 to 1000.
		int start = (g instanceof AbstractGuideline) ? ((AbstractGuideline)g).start : 0;
		int end = (g instanceof AbstractGuideline) ? ((AbstractGuideline)g).end : 1000;
		Guideline.Orientation opposite = g.getOrientation().opposite();
		// Widen the span to include the rectangle: start takes its leading edge and end its
		// trailing edge on the axis across the guideline.
		start = Math.min(start, (int) opposite.convert(new Point(bounds.x, bounds.y)));
		end = Math.max(end, (int) opposite.convert(new Point(bounds.x + bounds.width, bounds.y + bounds.height)));
		if (g.getOrientation() == Guideline.Orientation.HORIZONTAL) {
			// With start 50 and end 200, a horizontal guideline gets x 40, width 170 and height 0
			// at its own y.
			Rectangle update = new Rectangle((int)(start - VISUAL_ADJUSTMENT), (int) g.getPosition(), (end - start + VISUAL_ADJUSTMENT_TWICE), PAINTER_DEFAULT_SIZE);
			painter.updatePainterSizeAndLocation(update);
		} else if (g.getOrientation() == Guideline.Orientation.VERTICAL) {
			Rectangle update = new Rectangle((int) g.getPosition(), (int)(start - VISUAL_ADJUSTMENT), PAINTER_DEFAULT_SIZE, (end - start + VISUAL_ADJUSTMENT_TWICE));
			painter.updatePainterSizeAndLocation(update);
		}
	}

	public void update(Rectangle rect, SnapResult snap) {
		// Either guideline can be null when an axis found no match; reconcile stores it, and
		// update then removes it because isNearby rejects null.
		this.add(snap.snappedTo);
		this.update(rect);
	}

	public void update(Rectangle rect) {
		// A null rectangle leaves every entry untouched, including those that have no bounds yet.
		if (rect == null) {
			return;
		}
		Point[] points = rect.asPoints();
		synchronized (mutex) {
			Iterator<Map.Entry<Guideline, GuidelinePainter>> iterator = painters.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Guideline, GuidelinePainter> entry = iterator.next();
				Guideline g = entry.getKey();
				// A guideline is kept while any rectangle point is within range; the others are
				// removed through the iterator, which is the one way to drop entries during
				// iteration.
				if (isNearby(g, points)) {
					// g is already a key, so the put in updatePainter only replaces a value, which
					// is not a structural change to this insertion-ordered map; the nested lock on
					// mutex is reentrant.
					updatePainter(g, rect);
				} else {
					iterator.remove();
				}
			}
		}
	}

	private boolean isNearby(Guideline g, Point[] points) {
		if (g == null) {
			return false;
		}
		boolean result = false;
		for (Point point : points) {
			result |= g.isNearby(point, SnappingSupport.ANY_STYLE);
		}
		return result;
	}

	@Override
	public void draw(GC gc, Rectangle clip, ResourcePallet pallet, float zoom) {
		int oldStyle = gc.getLineStyle();
		gc.setLineStyle(SWT.LINE_DOT);
		gc.setForeground(pallet.get("color.universalGray"));
		// Casts the registered SnappingSupport to SnappingSupportImpl; its full guideline list is
		// drawn first, in gray.
		SnappingSupportImpl ssi = (SnappingSupportImpl) DesignUtil.getToolClient().getService(SnappingSupport.class);
		List<Guideline> guidelines = ssi.getDebugGuidelines();
		for (Guideline guideline : guidelines) {
			paintGuideline(gc, clip, zoom, guideline);
		}
		Set<Map.Entry<Guideline, GuidelinePainter>> entries;
		gc.setForeground(pallet.get("color.selection.orange"));
		synchronized (mutex) {
			// Snapshot taken under the lock so that the drawing below runs without holding it.
			entries = new HashSet<>(painters.entrySet());
		}
		for (Map.Entry<Guideline, GuidelinePainter> entry : entries) {
			// Entries that update has not yet sized have no painter and are skipped.
			if (entry.getValue() != null) {
				entry.getValue().draw(gc, clip, pallet, zoom);
			}
		}
		gc.setLineStyle(oldStyle);
	}

	private static void paintGuideline(GC gc, Rectangle clip, float zoom, Guideline guideline) {
		int position = (int) guideline.getPosition();
		if (guideline.getOrientation() == Guideline.Orientation.HORIZONTAL) {
			// The screen coordinate is position times zoom plus the clip offset: position 40, zoom
			// 2 and clip.y 10 give y 90; the line runs from 0 to the clip width.
			gc.drawLine(0, SimpleRounder.asInt(position * zoom + clip.y), SimpleRounder.asInt(clip.width), SimpleRounder.asInt(position * zoom + clip.y));
		} else {
			gc.drawLine(SimpleRounder.asInt(position * zoom + clip.x), 0, SimpleRounder.asInt(position * zoom + clip.x), SimpleRounder.asInt(clip.height));
		}
	}

	@Override
	public Rectangle getBounds() {
		// No bounds; because intersects returns true, the painter is drawn for any area.
		return null;
	}

	@Override
	public boolean intersects(Rectangle area) {
		return true;
	}

	@Override
	public void dispose() {
		// Unlike clear, this does not request a repaint.
		synchronized (mutex) {
			painters.clear();
		}
	}

}
