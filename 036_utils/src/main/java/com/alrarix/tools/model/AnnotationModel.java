package com.alrarix.tools.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values keyed by {@link Property}, such as the choices the pages of a wizard hand to the code
 * that acts on them. A property never set reads as null.
 */
public class AnnotationModel {

	private final Map<Property<?, ?>, Object> values = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public synchronized <T> T get(Property<?, T> property) {
		return (T) values.get(property);
	}

	public synchronized <T> void set(Property<?, T> property, T value) {
		values.put(property, value);
	}

	/** Appends a value to a list-valued property, creating the list on the first call. */
	public synchronized <E> void add(Property<?, List<E>> property, E value) {
		List<E> list = get(property);
		if (list == null) {
			list = new ArrayList<>();
			values.put(property, list);
		}
		list.add(value);
	}

	@Override
	public synchronized String toString() {
		return values.toString();
	}
}
