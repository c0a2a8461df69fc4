/*
 * Paints one selected component's outline as an orange rectangle, keeping its bounds rounded to
 * whole units and converting them to the visible scene at draw time.
 */
package com.brarovia.tad.tools.qml.sim.internal.paint;

import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.internal.MathUtil;

import org.eclipse.swt.graphics.GC;

public class SelectionFigure implements Figure {

	private int x, y, w, h;
	private Rectangle bounds;

	public SelectionFigure(Bounds bounds) {
		if (bounds == null) {
			throw new NullPointerException("Cannot create figure from null bounds");
		}

		// Each float is passed through Math.round, so 10.5 becomes 11 and a width of 3.4 becomes
		// 3.
		this.x = Math.round(bounds.x);
		this.y = Math.round(bounds.y);
		this.w = Math.round(bounds.width);
		this.h = Math.round(bounds.height);
	}


	@Override
	public Rectangle getBounds() {
		// Built on the first call and reused on later calls.
		if (bounds == null) {
			bounds = new Rectangle(x, y, w, h);
		}
		return bounds;
	}

	@Override
	public void draw(GC gc, Rectangle clip, ResourcePallet pallet, float zoom) {
		gc.setForeground(pallet.get(ResourcePallet.COLOR_SELECTION_ORANGE));
		// MathUtil shifts the rectangle by the clip origin and scales it by zoom before drawing.
		gc.drawRectangle(MathUtil.adaptToScene(x, y, w, h, new Point(clip.x, clip.y), zoom).toSWTRectangle());
	}


	@Override
	public boolean intersects(Rectangle area) {
		// Reports overlap for any area.
		return true;
	}


	@Override
	public void dispose() {}

	
	@Override
	public String toString() {
		return new StringBuilder("SelectionFigure [").append("x=").append(x).append(", y=").append(y).append(", w=").append(w).append(", h=").append(h).append(']').toString();
	}

}
