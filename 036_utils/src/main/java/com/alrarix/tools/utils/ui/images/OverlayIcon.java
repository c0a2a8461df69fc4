package com.alrarix.tools.utils.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;

/**
 * An image with an overlay drawn in one quadrant ({@link org.eclipse.jface.viewers.IDecoration}
 * TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT); JFace's {@link DecorationOverlayIcon} does the
 * drawing.
 */
public class OverlayIcon extends DecorationOverlayIcon {

	/**
	 * The base and overlay are passed unchanged to JFace; quadrant must be one of the IDecoration
	 * positions.
	 */
	public OverlayIcon(ImageDescriptor base, ImageDescriptor overlay, int quadrant) {
		super(base, overlay, quadrant);
	}
}
