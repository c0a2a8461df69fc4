package com.alrarix.tools.utils.collect;

import java.util.Iterator;

/**
 * An iterator to which elements can be returned, to be read again by the next call of
 * {@link #next()}.
 */
public interface PutBackIterator<T> extends Iterator<T> {
	/**
	 * After a put back, hasNext() holds until that element is read again.
	 */
	void putBack(T element);
}
