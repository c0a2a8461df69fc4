package com.alrarix.tools.ide.SystemProfiler.core.properties.events;

import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.properties.SystemProfilerProperties;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;

/**
 * The properties of event kinds: the names a trace gives its event codes.
 */
public class EventPropertiesContainer extends SystemProfilerProperties {
	/**
	 * Keyed by the header that TraceCodes.makeEventHeader builds from the class and code. Two
	 * kinds that map to one header share a name.
	 */
	final Map<Integer, String> fNames = new HashMap<Integer, String>();
	final ListenerList<IEventsChangeListener> fEventListeners = new ListenerList<IEventsChangeListener>();

	/** @return the name given to the event kind, or null */
	public synchronized String getEventName(int eventClass, int eventCode) {
		return fNames.get(TraceCodes.makeEventHeader(eventClass, eventCode));
	}

	/**
	 * The name is stored under the lock and listeners are told outside it. Listeners are told on
	 * every call, even when the name did not change.
	 */
	public void setEventName(int eventClass, int eventCode, String name) {
		synchronized (this) {
			fNames.put(TraceCodes.makeEventHeader(eventClass, eventCode), name);
		}
		EventsChangeEvent event = new EventsChangeEvent(eventClass, eventCode);
		for (IEventsChangeListener l : fEventListeners)
			l.eventsChanged(event);
	}

	public void addChangeListener(IEventsChangeListener listener) {
		fEventListeners.add(listener);
	}

	public void removeChangeListener(IEventsChangeListener listener) {
		fEventListeners.remove(listener);
	}
}
