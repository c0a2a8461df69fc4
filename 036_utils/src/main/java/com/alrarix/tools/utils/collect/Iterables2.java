package com.alrarix.tools.utils.collect;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;

/**
 * Iterable helpers beside Guava's {@link Iterables}, to which they hand on where it has the work.
 */
public final class Iterables2 {

	private Iterables2() {
	}

	/** The first element matching the predicate, or null when none does. */
	public static <T> T any(Iterable<? extends T> iterable, Predicate<? super T> predicate) {
		// Guava's find with a default: a null result can mean no match or a matching null element.
		return Iterables.<T> find(iterable, predicate, null);
	}

	/** The first element of the given type, or null when there is none. */
	public static <T> T any(Iterable<?> iterable, Class<T> type) {
		return Iterables.getFirst(Iterables.filter(iterable, type), null);
	}

	/** Whether any element matches the predicate. */
	public static <T> boolean exists(Iterable<T> iterable, Predicate<? super T> predicate) {
		return Iterables.any(iterable, predicate);
	}

	/** Applies the block to every element, in order. */
	public static <T> void apply(Iterable<? extends T> iterable, Block<? super T> block) {
		for (T next : iterable) {
			block.apply(next);
		}
	}

	/** A live view of the elements of every iterable that the function maps an element to. */
	public static <F, T> Iterable<T> collect(Iterable<F> iterable, Function<? super F, ? extends Iterable<? extends T>> function) {
		// Lazy: the function is applied again on every pass over the view.
		return Iterables.concat(Iterables.transform(iterable, function));
	}

	/**
	 * A live view that skips each element whose key, under the function, an earlier element
	 * already had; the first of equal keys wins.
	 */
	public static <T> Iterable<T> unique(final Iterable<T> iterable, final Function<? super T, ?> key) {
		// Each call of iterator() starts a fresh iterator and seen set, so the view can be walked
		// again and gives the same result while the source is unchanged.
		return () -> new AbstractIterator<T>() {
			private final Iterator<T> delegate = iterable.iterator();
			private final Set<Object> seen = new HashSet<>();

			@Override
			protected T computeNext() {
				while (delegate.hasNext()) {
					T next = delegate.next();
					// The key function runs once per element; keys need consistent equals and
					// hashCode, and null is a valid key.
					if (seen.add(key.apply(next))) {
						return next;
					}
				}
				return endOfData();
			}
		};
	}

	/** Folds the elements into a value: f(...f(f(initial, e1), e2)..., en). */
	public static <A, E> A inject(A initial, Iterable<E> iterable, BinaryFunction<? super A, ? super E, ? extends A> function) {
		// An empty iterable gives back the initial value.
		return Iterators2.inject(initial, iterable.iterator(), function);
	}
}
