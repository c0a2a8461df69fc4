package com.alrarix.tools.ide.SystemProfiler.core.properties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.RGB;

/**
 * A named set of display properties, such as a pane's colours. Sets are declared with the
 * extension point com.alrarix.tools.ide.SystemProfiler.core.properties: a "properties" element
 * with an id, an optional class (a subclass of this) and "property" children giving each
 * property's name and default colour ("rgb", as "r,g,b"). One instance is kept per id and trace
 * resource.
 */
public class SystemProfilerProperties {
	static final String EXTENSION_POINT = "com.alrarix.tools.ide.SystemProfiler.core.properties"; //$NON-NLS-1$

	/**
	 * Keyed by id alone for the shared set, or by "id@resource" for a trace's own set. Guarded by
	 * the class lock that getProperties holds.
	 */
	static final Map<String, SystemProfilerProperties> sInstances = new HashMap<String, SystemProfilerProperties>();

	final Map<String, Object> fData = new LinkedHashMap<String, Object>();
	final ListenerList<IQPropertiesChangeListener> fListeners = new ListenerList<IQPropertiesChangeListener>();

	public static SystemProfilerProperties getProperties(String id) {
		return getProperties(id, null);
	}

	/**
	 * @param resource the trace the properties are for, or null for the shared set
	 * @return the set, or null when no set has the id
	 */
	public static synchronized SystemProfilerProperties getProperties(String id, Object resource) {
		// The resource's toString is part of the key, so resources that print alike share one set.
		// For example, id "x" and a resource printing "t" give "x@t".
		String key = resource == null ? id : id + '@' + resource;
		SystemProfilerProperties props = sInstances.get(key);
		// Without an extension registry nothing can be created, so null is returned.
		if (props == null && Platform.getExtensionRegistry() != null) {
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
			for (int i = 0; i < elements.length && props == null; i++) {
				if (id.equals(elements[i].getAttribute("id"))) //$NON-NLS-1$
					props = create(elements[i]);
			}
			// Only sets that were found are cached, so an unknown id is searched again on every
			// call.
			if (props != null)
				sInstances.put(key, props);
		}
		return props;
	}

	private static SystemProfilerProperties create(IConfigurationElement element) {
		SystemProfilerProperties props;
		try {
			// Without a class attribute a plain set is made. A failed creation is logged and gives
			// null, so the id then reads as unknown.
			props = element.getAttribute("class") != null //$NON-NLS-1$
					? (SystemProfilerProperties) element.createExecutableExtension("class") //$NON-NLS-1$
					: new SystemProfilerProperties();
		} catch (CoreException e) {
			Platform.getLog(SystemProfilerProperties.class).log(e.getStatus());
			return null;
		}
		IConfigurationElement[] kids = element.getChildren("property"); //$NON-NLS-1$
		for (int i = 0; i < kids.length; i++) {
			// Each colour must be three comma-separated integers, with surrounding spaces trimmed:
			// " 255, 0,128" gives RGB(255,0,128). A missing or malformed rgb attribute throws out
			// of getProperties.
			String[] rgb = kids[i].getAttribute("rgb").split(","); //$NON-NLS-1$ //$NON-NLS-2$
			props.fData.put(kids[i].getAttribute("name"), new RGB(Integer.parseInt(rgb[0].trim()), //$NON-NLS-1$
					Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim())));
		}
		return props;
	}

	public synchronized Object getPropertyData(String name) {
		return fData.get(name);
	}

	/**
	 * Listeners are told outside the lock, on the caller's thread, and only when the value changed
	 * by equals.
	 */
	public void setPropertyData(String name, Object value) {
		Object old;
		synchronized (this) {
			old = fData.put(name, value);
		}
		if (!Objects.equals(old, value)) {
			QPropertiesChangeEvent event = new QPropertiesChangeEvent(this, name, old, value);
			// ListenerList iterates a snapshot, so a listener may add or remove listeners while it
			// is being told.
			for (IQPropertiesChangeListener l : fListeners)
				l.propertyChanged(event);
		}
	}

	public void addPropertiesChangeListener(IQPropertiesChangeListener listener) {
		fListeners.add(listener);
	}

	public void removePropertiesChangeListener(IQPropertiesChangeListener listener) {
		fListeners.remove(listener);
	}
}
