/*
 * Draws the rectangle last passed to setRect in orange, as given, with no clip or zoom adjustment;
 * while it is null nothing is drawn and nothing intersects.
 */
package com.brarovia.tad.tools.qml.sim.internal.paint;

import com.brarovia.tad.tools.qml.sim.geom.Rectangle;

import org.eclipse.swt.graphics.GC;

public class SelectionInteractionPainter implements Figure {

	private Rectangle rect = null;
	
	public void setRect(Rectangle rect) {
		this.rect = rect;
	}
	
	@Override
	public void dispose() {
		// Dispose only clears the rectangle, since this figure owns no resources.
		rect = null;
	}

	@Override
	public void draw(GC gc, Rectangle clip, ResourcePallet pallet, float zoom) {
		if (rect != null) {
			gc.setForeground(pallet.get(ResourcePallet.COLOR_SELECTION_ORANGE));
			gc.drawRectangle(rect.toSWTRectangle());
		}
	}

	@Override
	public Rectangle getBounds() {
		return rect;
	}

	@Override
	public boolean intersects(Rectangle area) {
		if ((rect != null) && rect.intersects(area)) {
			return true;
		}
		return false;
	}



}
