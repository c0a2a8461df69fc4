package com.alrarix.tools.utils.collect;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * A {@link PutBackIterator} over another iterator; elements put back are read again last in,
 * first out, before the rest of the underlying iterator.
 */
public class BasicPutBackIterator<T> implements PutBackIterator<T> {

	private final Iterator<? extends T> delegate;
	private final Deque<T> putBack = new ArrayDeque<>();

	public BasicPutBackIterator(Iterator<? extends T> delegate) {
		this.delegate = delegate;
	}

	public BasicPutBackIterator(Iterable<? extends T> iterable) {
		this(iterable.iterator());
	}

	@Override
	public boolean hasNext() {
		// Elements put back are still returned after the delegate runs out.
		return !putBack.isEmpty() || delegate.hasNext();
	}

	@Override
	public T next() {
		// Elements put back come first, last in first out: putting back a and then b gives b next.
		return putBack.isEmpty() ? delegate.next() : putBack.pop();
	}

	@Override
	public void putBack(T element) {
		// ArrayDeque rejects null, so null cannot be put back.
		putBack.push(element);
	}
}
