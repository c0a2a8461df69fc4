package com.alrarix.tools.ide.target.core.model;

/**
 * Hears of targets added and removed and of changes of the models' elements.
 */
public interface ITargetEventListener {

	/**
	 * Changes made while a refresh runs arrive together, once it ends.
	 */
	void handleTargetEvents(TargetEvent[] events);
}
