package com.alrarix.tools.utils.ui.chart.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values by key, in the order the keys were first added, for bar and pie plots.
 */
public class KeyValueSet extends DataSet {

	/**
	 * Insertion-ordered, so a key put again keeps its first place. Guarded by this set's monitor.
	 */
	private final Map<Object, Double> values = new LinkedHashMap<>();

	/** Sets the value of a key without telling the listeners. */
	public void addValue(Object key, double value) {
		addValue(key, value, false);
	}

	/** Sets the value of a key; a key added again keeps its place and takes the new value. */
	public synchronized void addValue(Object key, double value, boolean notify) {
		values.put(key, value);
		changed(notify);
	}

	public synchronized void clear(boolean notify) {
		values.clear();
		changed(notify);
	}

	public synchronized List<Object> getKeys() {
		// A copy, so callers can walk it while values change; a key cleared meanwhile then reads
		// as 0.
		return new ArrayList<>(values.keySet());
	}

	/** The value of a key, 0 when it has none. */
	public synchronized double getValue(Object key) {
		Double result = values.get(key);
		return result == null ? 0 : result;
	}

	/** The sum of all values. */
	public synchronized double getTotal() {
		double result = 0;
		for (double next : values.values()) {
			result += next;
		}
		return result;
	}
}
