package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;

/**
 * Bridge between Model and View of the Qt Simulator.
 *
 * @param <M> Model type
 * @param <V> View type
 */
public interface IBridge<M, V>
{
	/**
	 * Returns model object in this bridge.
	 *
	 * @return The model object that is a part of this bridge.
	 */
	M getModel();

	/**
	 * Returns view object in this bridge.
	 *
	 * @return The view object that is a part of this bridge.
	 */
	V getView();

	/**
	 * Releases all resources.
	 */
	void dispose();

	/**
	 * Sets view part of the model.
	 *
	 * @param view New view part value. Cannot be null.
	 */
	void setView(V view);

	/**
	 * Initializes the current bridge.
	 *
	 * @param event Model change event.
	 */
	public void init(IModelChangeEvent event);

}
