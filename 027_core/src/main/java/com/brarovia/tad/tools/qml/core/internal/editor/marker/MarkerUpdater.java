package com.brarovia.tad.tools.qml.core.internal.editor.marker;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.texteditor.IMarkerUpdater;

/**
 * A backup mechanism to reposition markers automatically when the text 
 * of a document is changed.
 *
 */
public class MarkerUpdater implements IMarkerUpdater{

    /**
     * Returns an array containing all the marker attributes that this updater
     * is interested in. These attributes should include any that may require
     * updating as a result of a text change in the document. The
     * {@link #updateMarker(IMarker, IDocument, Position)} method should update
     * the attributes for which this object is interested.
     * <p>
     * If the marker type is <code>org.eclipse.core.resources.text</code> and
     * the attributes <code>IMarker.CHAR_START</code> resp.
     * <code>IMarker.CHAR_END</code> are not updated, the implementation of the
     * method {@link #updateMarker(IMarker, IDocument, Position)} is replaced by
     * one from a paragraph based updater implementation.
     * </p>
     *
     * @return the relevant attributes
     */
	@Override
	public String[] getAttribute() {
		// No attributes are declared, but updateMarker still writes CHAR_START and CHAR_END
		// itself.
		return null;
	}

    /**
     * Returns the marker type for which this updater is responsible. This
     * object will only be used to reposition markers of the returned type.
     * 
     * @return the marker type
     */	
	@Override
	public String getMarkerType() {
		return IQMLAnnotation.QML_PROBLEM_MARKER;
	}

    /**
     * Updates the given marker to the new location in the document.
     * <p>
     * From the returned boolean value, the receiving caller can tell if the
     * marker should be deleted (<code>false</code>) or not
     * (<code>true</code>).
     * </p>
     *
     * @param marker the marker to update or to delete
     * @param document the current document
     * @param position the current position of the marker's range in the key document
     * @return <code>false</code> if the marker does not need to be updated anymore
     */
	@Override
	public boolean updateMarker(IMarker marker, IDocument doc, Position position) {
		// The marker is kept only while its range still ends inside the document. A range past the
		// end, or a failed attribute write, deletes it.
		try{
			int start=position.getOffset();
			// The end is exclusive, matching IMarker.CHAR_END. For example, offset 10 and length 5
			// give end 15.
			int end=position.getOffset()+position.getLength();
			int len=doc.getLength();
			// A range reaching past the last character can no longer be mapped, so false tells the
			// caller to delete the marker.
			if(end>len){
				return false;
			}else{
				marker.setAttribute(IMarker.CHAR_START, start);
				marker.setAttribute(IMarker.CHAR_END, end);	
				return true;
			}			
		}catch(CoreException ex){
			// A marker whose attributes cannot be written is dropped rather than left with stale
			// offsets.
			return false;
		}	
	}

}
