package com.alrarix.tools.utils;

import com.google.common.base.Supplier;

/**
 * A supplier of whatever value was last set.
 */
public class MutableSupplier<T> implements Supplier<T> {

	/**
	 * Volatile, so a value set on one thread is seen by get on others; null until set.
	 */
	private volatile T value;

	@Override
	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
