package com.brarovia.tad.tools.qml.sim.internal;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.sim.Theme;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;

/**
 * Can be used to get access to canvas.
 */
public interface CanvasAccessor {

	/**
	 * Returns ratio used to scale.
	 * 
	 * @return the zoomFactor
	 */
	float getZoomFactor();

	/**
	 * Sets scale ratio to scale canvas view.
	 * 
	 * @param zoomFactor
	 *            the zoomFactor to set
	 */
	void setZoomFactor(float zoomFactor);

	/**
	 * Converts coordinate in local coordinate system into logical system. In logical system left top corner is always
	 * (0,0).
	 * 
	 * @param p
	 *            in local coordinates.
	 * @return location in logical coordinates.
	 */
	Point toControl(Point p);

	/**
	 * Gets point in control, corresponding to the beginning of device pixels.
	 * 
	 * @return point that corresponds to zero point of the logical system.
	 */
	Point getLogicalZero();

	/**
	 * Assuming that canvas is connected to root perspective, what is the current device orientation (portrait or
	 * landscape).
	 * 
	 * @return orientation.
	 */
	IDeviceDescriptor.Orientation getDeviceOrientation();

	/**
	 * Adds canvas listener to canvas.
	 * 
	 * @param listener
	 *            must exist for as long as its needed to get images from canvas.
	 */
	void addCanvasListener(CanvasListener listener);

	/**
	 * Removes canvas listener.
	 * 
	 * @param listener
	 *            must have been already added to be removed.
	 */
	void removeCanvasListener(CanvasListener listener);

	/**
	 * @return canvasSize
	 */
	Point getSize();

	/**
	 * @return canvas bounds
	 */
	Rectangle getBounds();

	/**
	 * Forces canvas update.
	 */
	void update();

	/**
	 * Starts redraw of the frame on the canvas.
	 * 
	 * @param bounds
	 *            area to redraw.
	 */
	void update(Rectangle bounds);

	/**
	 * Sets theme, theme is used to paint right background.
	 * 
	 * @param theme
	 *            theme to use.
	 */
	void setTheme(Theme theme);

	/**
	 * Sets device for the canvas. Also sets the orientation.
	 * 
	 * 
	 * @param device
	 *            that should be used in the canvas for setting screen size etc.
	 * @param orientation
	 *            can be portrait or landscape. This parameter is used for configuring canvas properly.
	 */
	void setDevice(final IDeviceDescriptor device, IDeviceDescriptor.Orientation orientation);
	
	
	/**
	 * Sets canvas orientation to device.
	 * 
	 * @param orientation
	 *            that should match one of the available in the device.
	 */
	void setOrientation(IDeviceDescriptor.Orientation orientation);
	
	
	/**
	 * Returns last logged exception in canvas.
	 */
	Exception getLastError();
	
	/**
	 * Returns the device this canvas represents.
	 */
	IDeviceDescriptor getDevice();
}
