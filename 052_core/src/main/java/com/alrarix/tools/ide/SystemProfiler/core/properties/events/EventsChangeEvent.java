package com.alrarix.tools.ide.SystemProfiler.core.properties.events;

/** The name of an event kind changed. */
public class EventsChangeEvent {
	/**
	 * Identifies the event kind whose name changed. The new name is not carried, so read it from
	 * the container.
	 */
	public final int eventClass;
	public final int eventCode;

	public EventsChangeEvent(int eventClass, int eventCode) {
		this.eventClass = eventClass;
		this.eventCode = eventCode;
	}
}
