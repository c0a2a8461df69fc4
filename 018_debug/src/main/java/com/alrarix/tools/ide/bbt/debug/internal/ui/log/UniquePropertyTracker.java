/*
 * Keeps a reference count for each distinct property value among tracked items and tells consumers
 * when the set of distinct values changes. Callers report items added, removed or cleared, and the
 * extractor set beforehand maps each item to its value. Consumers are notified only when a value
 * first appears, when its count falls to zero, or when a non-empty set is cleared.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import com.alrarix.tools.ide.bbt.target.core.internal.log.StreamingEventManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UniquePropertyTracker<ItemType, PropertyType> extends StreamingEventManager<IUniquePropertyListener<PropertyType>> {

	private Map<PropertyType, MutableInt> itemsWithPropertyCounts = Collections.synchronizedMap(new HashMap<PropertyType, MutableInt>());

	private IPropertyExtractor<ItemType, PropertyType> propertyExtractor;

	public void setPropertyExtractor(IPropertyExtractor<ItemType, PropertyType> propertyExtractor) {
		this.propertyExtractor = propertyExtractor;
	}

	/**
	 * Adding "a", "a", "b" fires twice, once for each new value. The check and the put share one
	 * lock, so a value never gets two counters.
	 */
	public void notifyEntryAdded(ItemType entry) {
		PropertyType propertyValue = propertyExtractor.extract(entry);
		boolean added;
		synchronized (itemsWithPropertyCounts) {
			MutableInt count = itemsWithPropertyCounts.get(propertyValue);
			added = count == null;
			if (added) {
				itemsWithPropertyCounts.put(propertyValue, new MutableInt(1));
			} else {
				count.increment();
			}
		}
		if (added) {
			fireListChanged();
		}
	}

	/**
	 * The value must have been counted by an earlier notifyEntryAdded. Removing one of two "a"
	 * items leaves a count of 1, and nothing fires.
	 */
	public void notifyEntryRemoved(ItemType entry) {
		PropertyType propertyValue = propertyExtractor.extract(entry);
		MutableInt count = itemsWithPropertyCounts.get(propertyValue);
		count.decrement();
		if (count.get() == 0) {
			itemsWithPropertyCounts.remove(propertyValue);
			fireListChanged();
		}
	}

	public void notifyEntriesCleared() {
		if (!itemsWithPropertyCounts.isEmpty()) {
			itemsWithPropertyCounts.clear();
			fireListChanged();
		}
	}

	protected void fireListChanged() {
		// Passes the map's live key-set view rather than a copy.
		Set<PropertyType> uniqueList = itemsWithPropertyCounts.keySet();
		for (IUniquePropertyListener<PropertyType> listener : getConsumers()) {
			listener.uniquePropertyChanged(uniqueList);
		}
	}

	private static class MutableInt {

		private int value;

		public MutableInt(int initialValue) {
			value = initialValue;
		}

		public int get() {
			return value;
		}

		public void increment() {
			value++;
		}

		public void decrement() {
			value--;
		}

		public String toString() {
			return Integer.toString(value);
		}
	}
}
