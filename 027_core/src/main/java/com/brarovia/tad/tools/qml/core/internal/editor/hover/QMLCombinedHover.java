/*
 * Combines the other registered editor hovers into one: the hover list is built once from the
 * sorted hover descriptors, and each request asks those hovers in order until one returns
 * information. The hover that answered is remembered, and getHoverControlCreator returns that
 * hover's creator. So getHoverInfo2 must run before getHoverControlCreator for the same hover.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLEditorHover;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;

public class QMLCombinedHover extends DefaultQMLEditorHover {

	/**
	 * Filled while the instance is being constructed, so the descriptor order is fixed at that
	 * moment; this hover's own descriptor is left out.
	 */
	private List<IQMLEditorHover> hoverList = initializeHoverList();
	private ITextHover selectedHover;

	/**
	 * Empty constructor
	 */
	public QMLCombinedHover() {
		super();
	}

	/*
	 * @see ITextHover#getHoverInfo(ITextViewer, IRegion)
	 */
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		return ""; //$NON-NLS-1$
	}

	/*
	 * @see ITextHoverExtension2#getHoverInfo2(ITextViewer, IRegion)
	 */
	@Override
	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		// Cleared first so that a request nobody answers makes getHoverControlCreator return null
		// instead of the previous hover's creator.
		selectedHover = null;
		for (Iterator<IQMLEditorHover> iterator = hoverList.iterator(); iterator.hasNext();) {
			ITextHover hover = iterator.next();
			if (hover == null) {
				continue;
			}
			if (hover instanceof ITextHoverExtension2) {
				Object info = ((ITextHoverExtension2) hover).getHoverInfo2(textViewer, hoverRegion);
				if (info != null) {
					selectedHover = hover;
					return info;
				}
			} else {
				// A hover that lacks ITextHoverExtension2 ends the search at once with null, even
				// when later hovers in the list might answer.
				return null;
			}
		}
		return null;
	}

	/*
	 * @see IQMLEditorHover#getID()
	 */
	public String getID() {
		return "com.brarovia.tad.tools.qml.core.QMLCombinedHover";
	}

	/*
	 * @see ITextHoverExtension#getHoverControlCreator()
	 */
	public IInformationControlCreator getHoverControlCreator() {
		// Depends on selectedHover from the latest getHoverInfo2 call; a null selection or a hover
		// without ITextHoverExtension yields null.
		if (selectedHover instanceof ITextHoverExtension) {
			return ((ITextHoverExtension) selectedHover).getHoverControlCreator();
		} else {
			return null;
		}
	}

	private ArrayList<IQMLEditorHover> initializeHoverList() {
		ArrayList<IQMLEditorHover> hoverList = new ArrayList<IQMLEditorHover>();
		QMLEditorHoverDescriptor[] hoverDescriptors = QMLEditorHoverDescriptor.getSortedHoverDescriptors();
		for (int i = 0; i < hoverDescriptors.length; i++) {
			// Skipping the descriptor whose id equals getID keeps this hover out of its own list,
			// so getHoverInfo2 never calls itself.
			if (!getID().equals(hoverDescriptors[i].getId())) {
				hoverList.add(hoverDescriptors[i].getHover());
			}
		}
		return hoverList;
	}

}
