package com.brarovia.tad.tools.qml.core.model;

/**
 * Receives model change events from the notifier it is bound to.
 */
public interface IModelListener {
	
	/**
	 * The notifier this listener is registered with.
	 */
	ModelNotifier getModelNotifier();
	
	/**
	 * A model change event is sent to a listener every time the model is changed.
	 */
	void modelChanged(IModelChangeEvent changeEvent);
	
}
