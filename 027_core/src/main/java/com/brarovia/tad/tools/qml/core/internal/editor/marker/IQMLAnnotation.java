package com.brarovia.tad.tools.qml.core.internal.editor.marker;

import java.util.Iterator;

/**
 * Customized annotation interface that stores annotation information used to represent
 * QML errors/problems.
 *
 */
public interface IQMLAnnotation {
    /**
     * Marker type id shared by MarkerUpdater, QMLProblem and QMLMarkerAnnotation. Markers of any
     * other type are not treated as QML problems.
     */
    public static final String QML_PROBLEM_MARKER = "com.brarovia.tad.tools.qml.core.qml_problem"; //$NON-NLS-1$
    /**
     * Annotation type ids. QMLMarkerAnnotation.isProblem counts only the error and warning types,
     * so info annotations are not problems.
     */
    public static final String ERROR_ANNOTATION_TYPE = "com.brarovia.tad.tools.qml.core.error"; //$NON-NLS-1$
    public static final String WARNING_ANNOTATION_TYPE = "com.brarovia.tad.tools.qml.core.warning"; //$NON-NLS-1$
    public static final String INFO_ANNOTATION_TYPE = "com.brarovia.tad.tools.qml.core.info"; //$NON-NLS-1$
    
    /**
     * Returns the type of this annotation.
     *
     * @return the type of this annotation
     */
    public String getType();
    
    /**
     * Returns whether this annotation is persisted.
     *
     * @return <code>true</code> if this annotation is persisted
     */
    public boolean isPersistent();

    
    /**
     * Returns whether this annotation is marked to be deleted.
     *
     * @return <code>true</code> if this annotation is marked to be deleted
     */
    public boolean isMarkedDeleted();
    
    /**
     * Returns the text of this annotation.
     *
     * @return the text of this annotation
     */
    public String getText();
    
    /**
     * Returns whether this annotation has an overlay.
     *
     * @return <code>true</code> if this annotation has an overlay
     */
    public boolean hasOverlay();
    
    /**
     * Returns the overlay of this annotation.
     *
     * @return the overlay of this annotation
     */
    public IQMLAnnotation getOverlay();

    
    /**
     * Returns an iterator over all annotations which are transitively
     * overlaid by this annotation.
     *
     * @return all annotations which are transitively overlaid
     */
    public Iterator<IQMLAnnotation> getOverlaidIterator();

    /**
     * Adds the given annotation to the list of annotations which are
     * overlaid by this annotation.
     *
     * @param annotation the annotation to add to the transitively overlaid annotations
     */
    public void addOverlaid(IQMLAnnotation annotation);
    /**
     * Reverse of addOverlaid. QMLMarkerAnnotation.setOverlay calls it on the old overlay before
     * switching to a new one.
     */
    public void removeOverlaid(IQMLAnnotation annotation);
    
    /**
     * True when getType() is the error or warning annotation type.
     */
    public boolean isProblem();
    public  Object getDocumentInput();
    public String getMarkerType();
	public int getId() ;
}
