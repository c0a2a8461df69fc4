package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypeUtil {
	public static <T> boolean equals(T t1, T t2) {
		return t1 == null ? t2 == null : t1.equals(t2);
	}

	public static boolean isEmptyOrNull(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean containsIgnoreCase(String value, String substring) {
		if (value != null && substring != null) {
			if (value.toLowerCase().contains(substring.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
	
	public static <T extends Comparable<T>> int compare(T o1, T o2) {
		if (o1 == null) {
			return o2 == null ? 0 : -1;
		} else if (o2 == null) {
			return 1;
		} else {
			return o1.compareTo(o2);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> immutableList(Collection<? extends T> list, Class<T> clazz) {
		// The array has the runtime element type clazz, so toArray fills it in place. The result
		// is a read-only view of that copy.
		return immutableList(list.toArray((T[])Array.newInstance(clazz, list.size())));
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> immutableList(Collection<? extends T> list, T additionalItem, Class<T> clazz) {
		T[] array = (T[]) Array.newInstance(clazz,  list.size() + 1);
		list.toArray(array);
		// The extra item always goes in the last slot. If the list has exactly size() elements,
		// toArray leaves that slot for it.
		array[array.length - 1] = additionalItem;
		return immutableList(array);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> immutableList(Collection<? extends T> list1, 
											Collection<? extends T> list2, 
											Class<T> clazz) {
		int size = list1.size() + list2.size();
		T[] array = (T[]) Array.newInstance(clazz,  size);
		list1.toArray(array);
		Iterator<? extends T> iterator = list2.iterator();
		// list1 fills slots 0 to size1 - 1 and list2 fills the rest in iteration order. Example:
		// sizes 2 and 3 give slots 0-1 and 2-4.
		for (int i = list1.size(); i < size; i++) {
			array[i] = iterator.next();
		}
		return immutableList(array);
	}

	public static <T> List<T> immutableList(final T singleItem) {
		return new AbstractList<T>() {
			@Override
			public T get(int index) {
				if (index != 0) {
					throw new IndexOutOfBoundsException();
				}
				return singleItem;
			}

			@Override
			public int size() {
				return 1;
			}
		};
	}
	
	public static <T> List<T> immutableList(final T[] array) {
		// This wraps the array without copying it. Later writes to the array show through, and add
		// and set throw UnsupportedOperationException.
		return new AbstractList<T>() {
			@Override
			public T get(int index) {
				return array[index];
			}

			@Override
			public int size() {
				return array.length;
			}
		};
	}

	public static <T> List<T> immutableList(final T[] array, final int size) {
		// size may be smaller than the array, so that only a prefix is exposed. Negative indexes
		// still reach the array and throw there.
		if (size > array.length) {
			throw new IllegalArgumentException();
		}
		return new AbstractList<T>() {
			@Override
			public T get(int index) {
				if (index < size) {
					return array[index];
				}
				throw new IndexOutOfBoundsException();
			}

			@Override
			public int size() {
				return size;
			}
		};
	}
	
	public static Set<String> immutableSet(Set<String> set) {
		// The set is copied first, so later changes to the argument do not show through.
		return Collections.unmodifiableSet(new HashSet<String>(set));
	}

	public static <K, V> Map<K, V> immutableMap(Map<K, V> map) {
		return Collections.unmodifiableMap(new HashMap<K, V>(map));
	}
	
	public static <K, V> void mapPutIfNotExist(Map<K, V> map, K key, V value, String mapID) {
		if (map.containsKey(key)) {
			// A key that is already present throws, even when it maps to null, because containsKey
			// is used rather than get.
			throw QMLCorePlugin.error("Duplicate item in map: MapID: " + mapID + ", Key:" + key);
		} else {
			map.put(key, value);
		}
	}

	/**
	 * @return false if key exists and not inserted.
	 */
	public static <K, V> boolean mapPutIfNotExistAndWarnOtherwise(Map<K, V> map, K key, V value, String mapID) {
		if (map.containsKey(key)) {
			QMLCorePlugin.warning("Duplicate item in map: MapID: " + mapID + ", Key:" + key);
			return false;
		} else {
			map.put(key, value);
			return true;
		}
	}

	public static String upperFirstCharacter(String signalID) {
		if (signalID.isEmpty()) {
			return signalID;
		}
		
		// Only the first char is changed. Example: "clicked" becomes "Clicked". An empty string is
		// returned as is.
		return Character.toUpperCase(signalID.charAt(0)) + signalID.substring(1);
	}
	
	/**
	 * Compares the two lists, but only the first level. i.e., it does not recurse on sub-lists.
	 */
	public static <T> boolean equalsFirstLevelOfLists(List<T> list1, List<T> list2) {
        if (list1 == list2)
            return true;
        if (list1 == null || list2 == null)
            return false;

        int listSize = list1.size();
        if (listSize != list2.size())
            return false;

        for (int i = 0; i < listSize; i++) {
			// Items are compared with equals, null-safe, so nested lists are compared by their own
			// equals method.
			if (!equals(list1.get(i), list2.get(i))) {
				return false;
			}
		}

        return true;
	}
	
	public static String identityHexHashCode(Object object) {
		int identityHashCode = System.identityHashCode(object);
		// The value is padded to 8 uppercase hex digits. Example: identity hash 255 gives
		// "000000FF".
		return String.format("%08X", identityHashCode);
	}
	
	/**
	 * Return true if the two lists have the same size and each item of one list
	 * is contained in the other, though the order of items need not be the same.
	 * <pre>
	 * hasSameItemsWhileOrderVary(null, null) -> NullPointerException, because null is unexpectedly passed.</pre>
	 * <pre>
	 * hasSameItemsWhileOrderVary([], null) -> NullPointerException, because null is unexpectedly passed.</pre>
	 * <pre>
	 * hasSameItemsWhileOrderVary([], []) -> true</pre>
	 * <pre>
	 * hasSameItemsWhileOrderVary([a, b], []) -> false</pre>
	 * <pre>
	 * hasSameItemsWhileOrderVary([a, b], [b, a]) -> true</pre>
	 * <pre>
	 * hasSameItemsWhileOrderVary([a, b, c, d], [d, c, a]) -> false; because lists have different sizes</pre>
	 * <pre>
	 * hasSameItemsWhileOrderVary([a, b, c], [b, a, c]) -> true</pre>
	 * <pre>
	 * hasSameItemsWhileOrderVary([b, a, c], [b, a, d]) -> false; {@code c != d}</pre>
	 */
	public static <T> boolean hasSameItemsWhileOrderVary(List<? extends T> list1, List<? extends T> list2) {
		if (list1.size() != list2.size()) {
			return false;
		}
		
		for (T t : list1) {
			// contains ignores how many times an item occurs. Equal sizes with different
			// duplicates, such as [a, a, b] and [a, b, b], still return true.
			if (!list2.contains(t)) {
				return false;
			}
		}

		for (T t : list2) {
			if (!list1.contains(t)) {
				return false;
			}
		}
		
		return true;
	}
}
