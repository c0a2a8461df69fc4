package com.alrarix.tools.utils;

import org.eclipse.core.runtime.Adapters;

/**
 * Adapts objects to other types through {@link org.eclipse.core.runtime.IAdaptable} and the
 * platform's adapter manager.
 */
public final class Adaptables {

	private Adaptables() {
	}

	/** The object itself when it is of the type, else its adapter, or null when it has none. */
	public static <T> T adapt(Object object, Class<T> type) {
		return object == null ? null : Adapters.adapt(object, type);
	}
}
