package com.alrarix.tools.model.properties;

import com.alrarix.tools.model.Namespace;
import com.alrarix.tools.model.Property;

/**
 * A property identified by its namespace and name: two instances with both equal are the same
 * property.
 */
public class BasicProperty<O, T> implements Property<O, T> {

	private final Namespace namespace;
	private final String name;

	public BasicProperty(Namespace namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BasicProperty && ((BasicProperty<?, ?>) obj).namespace.equals(namespace)
				&& ((BasicProperty<?, ?>) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return namespace.hashCode() * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return namespace + "." + name; //$NON-NLS-1$
	}
}
