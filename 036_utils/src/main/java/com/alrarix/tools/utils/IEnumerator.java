package com.alrarix.tools.utils;

import java.lang.reflect.Array;

/**
 * An enumeration whose constants have a persistent key and a display name.
 */
public interface IEnumerator<E extends Enum<E> & IEnumerator<E>> {

	String displayName();

	/** The key under which the constant is stored. */
	String key();

	/** True for a constant that stands for "none". */
	boolean isNull();

	/** All the other constants of the enumeration, in declaration order. */
	E[] otherValues();

	/**
	 * Shared implementations the enumerations can delegate to.
	 */
	final class Util {
		private Util() {
		}

		/** The constant whose key is the given one, or null when none has it. */
		public static <E extends Enum<E> & IEnumerator<E>> E valueForKey(Class<E> type, String key) {
			if (key != null) {
				// Linear scan; when keys repeat, the first constant in declaration order wins.
				for (E next : type.getEnumConstants()) {
					if (key.equals(next.key())) {
						return next;
					}
				}
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public static <E extends Enum<E> & IEnumerator<E>> E[] otherValues(E value) {
			E[] all = value.getDeclaringClass().getEnumConstants();
			// The array's run-time type is the declaring class, so the unchecked cast holds, also
			// for constants with bodies. It is one shorter because the value occurs exactly once.
			E[] result = (E[]) Array.newInstance(value.getDeclaringClass(), all.length - 1);
			int i = 0;
			for (E next : all) {
				if (next != value) {
					result[i++] = next;
				}
			}
			return result;
		}
	}
}
