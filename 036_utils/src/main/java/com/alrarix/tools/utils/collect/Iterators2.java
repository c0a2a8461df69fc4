package com.alrarix.tools.utils.collect;

import java.util.Iterator;
import java.util.List;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

/**
 * Iterator helpers beside Guava's {@link Iterators}, to which they hand on where it has the work.
 */
public final class Iterators2 {

	private Iterators2() {
	}

	/** Folds the remaining elements into a value: f(...f(f(initial, e1), e2)..., en). */
	public static <A, E> A inject(A initial, Iterator<E> iterator, BinaryFunction<? super A, ? super E, ? extends A> function) {
		// Consumes the iterator; with nothing left the function never runs and the result is the
		// initial value.
		A result = initial;
		while (iterator.hasNext()) {
			result = function.apply(result, iterator.next());
		}
		return result;
	}

	/** Iterates a list from its last element to its first. */
	public static <T> Iterator<T> reverseIterator(List<T> list) {
		return Lists.reverse(list).iterator();
	}

	/** The first remaining element of the given type, or null when there is none. */
	public static <T> T any(Iterator<?> iterator, Class<T> type) {
		// Consumes elements up to and including the first match, or all of them when none matches.
		return Iterators.getNext(Iterators.filter(iterator, type), null);
	}
}
