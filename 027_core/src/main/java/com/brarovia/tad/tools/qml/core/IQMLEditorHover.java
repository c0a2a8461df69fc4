/*
 * A QML editor text hover that implements the JFace hover extensions and carries a string ID.
 */
package com.brarovia.tad.tools.qml.core;

import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;

public interface IQMLEditorHover extends ITextHover, ITextHoverExtension, ITextHoverExtension2 {

	public String getID();
}
