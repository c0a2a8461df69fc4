package com.alrarix.tools.bbt.core.device;

/**
 * A device that an SDK describes: its screen, icon size, kind and natural orientation.
 */
public interface IDeviceDescriptor {

	/** The form of a device. */
	enum DeviceKind {
		PHONE, TABLET
	}

	/** The orientation of a device's screen. */
	enum Orientation {
		/**
		 * A device's natural orientation is one of these two values only.
		 */
		PORTRAIT, LANDSCAPE
	}

	String getName();

	/** Pixels per inch of the screen. */
	int getPPI();

	int getWidth();

	int getHeight();

	int getIconWidth();

	int getIconHeight();

	DeviceKind getKind();

	Orientation getOrientation();
}
