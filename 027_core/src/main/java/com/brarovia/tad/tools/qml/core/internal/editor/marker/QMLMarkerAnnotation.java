/*
 * Wraps a workspace marker as an editor annotation that also satisfies IQMLAnnotation, so QML
 * problem markers can be handled through the same interface as other QML annotations. The overlay
 * link is held in a single field that setOverlay changes, and that call also decides whether the
 * annotation is marked deleted.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.marker;

import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * QML-specific versions of markers that represent QML problems.
 *
 */
public class QMLMarkerAnnotation extends MarkerAnnotation implements IQMLAnnotation{
	/**
	 * Determines whether the given <code>IMarker</code> is a qml_problem.
	 *
	 * @param marker the <code>IMarker</code> to test for a qml_problem
	 * @return true if the given <code>IMarker</code> is a qml_problem and
	 *         false otherwise
	 */
	 public static final boolean isQMLAnnotation(IMarker marker) {
	        String markerType = MarkerUtilities.getMarkerType(marker);
	        if (IQMLAnnotation.QML_PROBLEM_MARKER.equals(markerType))
	            return true;
	        return false;
	    }
    private IQMLAnnotation fOverlay;
    
	public QMLMarkerAnnotation(IMarker marker) {
		super(marker);
	}
	
	 /**
	  * Info annotations are not counted; only the error and warning types are problems.
	  */
	 public boolean isProblem() {
	        String type = getType();
	        if (WARNING_ANNOTATION_TYPE.equals(type) || ERROR_ANNOTATION_TYPE.equals(type))
	            return true;
	        return false;
	    }
	
   /**
    * The old overlay is told to drop this annotation before the new one is stored and told to add
    * it. Once marked deleted, the annotation is never unmarked here, even if the overlay is later
    * cleared with null.
    */
   public void setOverlay(IQMLAnnotation qmlAnnotation) {	   	
       if (fOverlay != null)
          fOverlay.removeOverlaid(this);
       	
       fOverlay = qmlAnnotation;
       
       if (!isMarkedDeleted())
             markDeleted(fOverlay != null);
       
       if (fOverlay != null)
             fOverlay.addOverlaid(this);
   }
	


		
	@Override
	public void addOverlaid(IQMLAnnotation annotation) {

		
	}

	@Override
	public Object getDocumentInput() {
	
		return null;
	}

	@Override
	public int getId() {
	
		return 0;
	}

	

	@Override
	public Iterator<IQMLAnnotation> getOverlaidIterator() {
	
		return null;
	}


	@Override
	public void removeOverlaid(IQMLAnnotation annotation) {
		
	}



	@Override
	public boolean hasOverlay() {
		if (fOverlay != null)
			return true;
	    return false;
	}
	@Override
	public  String getMarkerType(){
		 // Returns null when the marker is null or no longer exists in the workspace.
		 IMarker marker=getMarker();
		 if(marker!=null && marker.exists()){
			 return MarkerUtilities.getMarkerType(getMarker());
		 }
		 return null;
	   
	}

	  public IQMLAnnotation getOverlay() {
	        return fOverlay;
	    }
   
	
}
