package com.alrarix.tools.ide.SystemProfiler.core.properties.events;

public interface IEventsChangeListener {
	/**
	 * Called after the new name is stored, outside the container's lock.
	 */
	void eventsChanged(EventsChangeEvent event);
}
