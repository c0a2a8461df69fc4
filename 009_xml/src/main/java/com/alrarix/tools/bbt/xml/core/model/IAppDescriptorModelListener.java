package com.alrarix.tools.bbt.xml.core.model;

import java.util.EventListener;

/**
 * Listener for updates to the {@link AppDescriptorResource}
 */
public interface IAppDescriptorModelListener extends EventListener {

	/**
	 * Called to notify the listener about updates to the model.
	 *
	 * @param event
	 *            the event describing the update
	 */
	void appDescriptorModelChanged(AppDescriptorModelEvent event);

}
