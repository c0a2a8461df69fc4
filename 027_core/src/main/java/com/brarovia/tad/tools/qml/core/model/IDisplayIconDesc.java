package com.brarovia.tad.tools.qml.core.model;

import org.eclipse.swt.graphics.Image;

/**
 * @see IDisplayDesc
 *
 */
public interface IDisplayIconDesc {


	/** {@link #getSmallImage()} if small, otherwise {@link #getMediumImage()} */
	Image getImage(boolean small);

	/**
	 * The medium image is what getImage returns when small is false.
	 */
	Image getMediumImage();

	Image getSmallImage();

	Image getLargeImage();

}
