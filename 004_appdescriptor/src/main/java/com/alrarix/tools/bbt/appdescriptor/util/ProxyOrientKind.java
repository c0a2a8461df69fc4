/*
 * Maps an OrientationKind paired with an auto-orient flag to four user choices that carry labels
 * from Messages. get turns model values into a constant, apply writes a constant back onto an
 * InitialWindow, and getText supplies its label.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;

public enum ProxyOrientKind {

	/**
	 * AUTO_ORIENT holds OrientationKind.DEFAULT as its kind, so kind() alone cannot tell it apart
	 * from DEFAULT; isAutoOrients does.
	 */
	DEFAULT(OrientationKind.DEFAULT), AUTO_ORIENT(true), LANDSCAPE(OrientationKind.LANDSCAPE), PORTRAIT(OrientationKind.PORTRAIT);

	private final OrientationKind kind;

	private final boolean autoOrients;

	private ProxyOrientKind(OrientationKind kind) {
		this.kind = kind;
		autoOrients = false;
	}

	private ProxyOrientKind(boolean autoOrients) {
		kind = OrientationKind.DEFAULT;
		this.autoOrients = autoOrients;
	}

	public OrientationKind kind() {
		return kind;
	}

	public boolean isAutoOrients() {
		return autoOrients;
	}

	public String getText() {
		String result;

		switch (this) {
		case AUTO_ORIENT:
			result = Messages.ProxyOrientKind_autoOrient;
			break;

		case LANDSCAPE:
			result = Messages.ProxyOrientKind_landscape;
			break;

		case PORTRAIT:
			result = Messages.ProxyOrientKind_portrait;
			break;

		default:
			result = Messages.ProxyOrientKind_default;
			break;
		}

		return result;
	}

	/**
	 * DEFAULT unsets both attributes rather than setting them, and AUTO_ORIENT unsets orientation;
	 * LANDSCAPE and PORTRAIT explicitly set autoOrients to false.
	 */
	public void apply(InitialWindow initialWindow) {
		switch (this) {
		case AUTO_ORIENT:
			initialWindow.setAutoOrients(isAutoOrients());
			initialWindow.unsetOrientation();
			break;

		case LANDSCAPE:
		case PORTRAIT:
			initialWindow.setAutoOrients(isAutoOrients());
			initialWindow.setOrientation(kind());
			break;

		default:
			initialWindow.unsetAutoOrients();
			initialWindow.unsetOrientation();
			break;
		}
	}

	/**
	 * The flag wins over kind, so get(LANDSCAPE, true) returns AUTO_ORIENT. A null kind with the
	 * flag false returns null, and any kind other than LANDSCAPE or PORTRAIT maps to DEFAULT.
	 */
	public static ProxyOrientKind get(OrientationKind kind, boolean autoOrients) {
		ProxyOrientKind result = null;
		if (autoOrients) {
			result = AUTO_ORIENT;
		} else if (kind != null) {
			switch (kind) {
			case LANDSCAPE:
				result = LANDSCAPE;
				break;

			case PORTRAIT:
				result = PORTRAIT;
				break;

			default:
				result = DEFAULT;
				break;
			}
		}

		return result;
	}
}
