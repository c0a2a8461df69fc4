package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

import java.util.Set;

/**
 * A ModelChangeEvent is delivered after a QMLModel has changed. Instances are delivered to an IModelListener.
 * 
 * 
 * @see IModelListener
 */
public interface IModelChangeEvent {

	/**
	 * @return The QMLModelContext that this event belongs to
	 */
	IQMLModelContext getContext();


	/**
	 * All flags that became dirty with this change; isDirty tests one of them.
	 */
	Set<IFlag> getDirtyFlagSet();


	boolean isDirty(IFlag flag);




	/**
	 * @return <code>true</code> if this was a regular update change
	 */
	boolean isUpdateChange();

	/**
	 * @return <code>true</code> if this was a pure "selection only" update change
	 */
	boolean isSelectionOnly();


    /**
     * @return <code>true</code> if this was a semantic change
     */
    boolean isSemanticChange();

}
