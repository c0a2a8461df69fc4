package com.alrarix.tools.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings kept in memory under a section name, for callers that need no persistence.
 */
public class BasicSettings implements ISettings {

	private final String name;
	private final Map<String, String> values = new HashMap<>();

	public BasicSettings(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name + values;
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(values.get(key));
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void put(String key, boolean value) {
		values.put(key, Boolean.toString(value));
	}
}
