package com.alrarix.tools.utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named properties of a bean-like object, firing property changes on its behalf. Two beans
 * are equal when their properties are.
 */
public class Bean {

	private final Map<String, Object> properties = new LinkedHashMap<>();
	private final PropertyChangeSupport support;

	public Bean(Object source) {
		support = new PropertyChangeSupport(source);
	}

	public Object get(String property) {
		return properties.get(property);
	}

	/** Sets a property and fires a change when the value differs from the old one. */
	public void set(String property, Object value) {
		Object old = properties.put(property, value);
		support.firePropertyChange(property, old, value);
	}

	/**
	 * Puts a key into a map-valued property and fires a change of that property carrying the key's
	 * old and new values.
	 */
	@SuppressWarnings("unchecked")
	public void set(String property, Object key, Object value) {
		Map<Object, Object> map = (Map<Object, Object>) properties.get(property);
		if (map == null) {
			map = new LinkedHashMap<>();
			properties.put(property, map);
		}
		Object old = map.put(key, value);
		support.firePropertyChange(property, old, value);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		support.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		support.removePropertyChangeListener(property, listener);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Bean && ((Bean) obj).properties.equals(properties);
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	@Override
	public String toString() {
		return properties.toString();
	}
}
