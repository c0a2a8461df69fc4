package com.brarovia.tad.tools.qml.sim.internal.paint;

import com.brarovia.tad.tools.qml.sim.geom.Rectangle;

import org.eclipse.swt.graphics.GC;

/**
 * 
 * This interface already deals with scaling preparation, so passed rectangle has to be scaled in order to be painted correctly. 
 * 
 */
public interface Figure {

	/**
	 * Draws current figure on gc canvas using its resources. Clip is area that should be shown on result. If figure is out of this area, there is no need to paint it. Keep in mind that
	 * <code>clip</code>'s initial reference point is <code>0,0</code>. Zoom ratio is in interval <code>&lt;0,&gt;</code> and defines zoom ratio to use on figure.
	 * 
	 * @param gc
	 *            canvas to use
	 * @param clip
	 *            area to show (and correctly zoom)
	 * @param pallet
	 *            resources for current scene
	 * @param zoom
	 *            zoom ratio
	 */
	public void draw(GC gc, Rectangle clip, ResourcePallet pallet, float zoom);
	/**
	 * Returns bounds of figure. This is unscaled - real value bounds. If needed scaled value, use provided {@link MathUtil} functions in paint mechanism (or preferably
	 * {@link #draw(GC, Rectangle, ResourcePallet, float)} method).
	 */
	public Rectangle getBounds();
	/**
	 * Evaluates if this figure intersects with provided rectangle. That might mean that figure is so small that it is not recognized by canvas, but it still overlaps.
	 * 
	 * @param area
	 *            area to use for check
	 * @return <code>true</code> if figure is and overlaps with <code>area</code>. <code>false</code> otherwise.
	 */
	public boolean intersects(Rectangle area);
	/**
	 * Figure should get rid of any allocated resources. When this method is called, {@link #draw(GC, Rectangle, ResourcePallet, float)} will no longer be called.
	 */
	public void dispose();

}
