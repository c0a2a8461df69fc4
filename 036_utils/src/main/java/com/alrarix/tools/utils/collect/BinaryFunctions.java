package com.alrarix.tools.utils.collect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alrarix.tools.utils.elements.Pair;
import com.google.common.base.Optional;

/**
 * Factories of {@link BinaryFunction}s.
 */
public final class BinaryFunctions {

	private BinaryFunctions() {
	}

	/** A function that ignores its arguments and returns the value. */
	public static <R> BinaryFunction<Object, Object, R> constant(final R value) {
		// Shared by all calls; the value is never copied.
		return new BinaryFunction<Object, Object, R>() {
			@Override
			public R apply(Object first, Object second) {
				return value;
			}
		};
	}

	/** A function that computes each pair of arguments once and then returns the remembered result. */
	public static <A, B, R> BinaryFunction<A, B, R> memoize(final BinaryFunction<A, B, R> function) {
		// Results are wrapped in Optional because ConcurrentHashMap refuses null values. The key
		// is a Pair of both arguments.
		final Map<Pair<A, B>, Optional<R>> results = new ConcurrentHashMap<>();
		return new BinaryFunction<A, B, R>() {
			@Override
			public R apply(A first, B second) {
				Pair<A, B> key = Pair.of(first, second);
				Optional<R> result = results.get(key);
				if (result == null) {
					result = Optional.fromNullable(function.apply(first, second));
					// Racing calls may both compute, but all of them return the result stored
					// first.
					Optional<R> previous = results.putIfAbsent(key, result);
					if (previous != null) {
						result = previous;
					}
				}
				return result.orNull();
			}
		};
	}
}
