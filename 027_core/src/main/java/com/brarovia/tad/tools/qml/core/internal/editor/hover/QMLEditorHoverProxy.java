package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLEditorHover;

import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;

/**
 * The hover a source viewer holds for one modifier state: creates the described hover when first
 * asked and hands every request on to it.
 */
public class QMLEditorHoverProxy implements ITextHover, ITextHoverExtension, ITextHoverExtension2 {

	private final QMLEditorHoverDescriptor descriptor;
	private IQMLEditorHover hover;

	public QMLEditorHoverProxy(QMLEditorHoverDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * The hover is created only while the descriptor is enabled, and the result is kept from then
	 * on. While disabled, this returns null and checks again on the next request, so enabling
	 * takes effect later. Disabling after creation does not drop the hover.
	 */
	private IQMLEditorHover getHover() {
		if (hover == null && descriptor.isEnabled()) {
			hover = descriptor.getHover();
		}
		return hover;
	}

	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		// With no hover, every request answers null, which the text viewer takes as nothing to
		// show.
		return getHover() != null ? hover.getHoverRegion(textViewer, offset) : null;
	}

	@SuppressWarnings("deprecation")
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		return getHover() != null ? hover.getHoverInfo(textViewer, hoverRegion) : null;
	}

	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		return getHover() != null ? hover.getHoverInfo2(textViewer, hoverRegion) : null;
	}

	public IInformationControlCreator getHoverControlCreator() {
		return getHover() != null ? hover.getHoverControlCreator() : null;
	}
}
