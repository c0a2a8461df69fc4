package com.alrarix.tools.utils.collect;

import java.util.HashMap;
import java.util.Map;

import com.google.common.base.Function;
import com.google.common.collect.ForwardingMap;

/**
 * A map that computes the value of a key it does not hold with a function on first {@link #get},
 * and keeps it (null results included).
 */
public final class Cache<K, V> extends ForwardingMap<K, V> {

	private final Map<K, V> map = new HashMap<>();
	private final Function<? super K, ? extends V> function;

	private Cache(Function<? super K, ? extends V> function) {
		this.function = function;
	}

	/** A cache holding its keys and values strongly, until removed. */
	public static <K, V> Cache<K, V> strong(Function<? super K, ? extends V> function) {
		return new Cache<>(function);
	}

	@Override
	protected Map<K, V> delegate() {
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized V get(Object key) {
		// containsKey rather than a null check, so a stored null result is not computed again.
		if (!map.containsKey(key)) {
			// Unchecked: a key of another type reaches the function as is.
			map.put((K) key, function.apply((K) key));
		}
		return map.get(key);
	}
}
