package com.brarovia.tad.tools.qml.core.internal.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * A preference page's working copy of some keys of a parent store: {@link #load()} copies the
 * parent's values in, the page edits the copy, {@link #propagate()} writes the changed values back
 * when the page is accepted. While started, changes made to the parent meanwhile are followed.
 */
public class OverlayPreferenceStore implements IPreferenceStore {

	/** The value types of overlaid keys. */
	public enum Type {
		BOOLEAN, INT, STRING
	}

	public static final Type BOOLEAN = Type.BOOLEAN;
	public static final Type INT = Type.INT;
	public static final Type STRING = Type.STRING;

	/** One overlaid key and its type. */
	public static final class OverlayKey {
		final Type type;
		final String key;

		public OverlayKey(Type type, String key) {
			this.type = type;
			this.key = key;
		}
	}

	private final IPreferenceStore parent;
	private final IPreferenceStore store = new PreferenceStore();
	private final List<OverlayKey> keys;
	/**
	 * While started, a parent change to an overlaid key overwrites the working copy, along with
	 * any edit of that key.
	 */
	private final IPropertyChangeListener parentListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			OverlayKey key = find(event.getProperty());
			if (key != null) {
				copy(key, parent, store, false);
			}
		}
	};
	private boolean started;

	public OverlayPreferenceStore(IPreferenceStore parent, OverlayKey[] keys) {
		this.parent = parent;
		// Copied into a list of its own so addKeys can extend it.
		this.keys = new ArrayList<OverlayKey>(Arrays.asList(keys));
	}

	/**
	 * Keys added after load are not copied in until the next load.
	 */
	public void addKeys(OverlayKey[] newKeys) {
		keys.addAll(Arrays.asList(newKeys));
	}

	/**
	 * Linear search; for a duplicate key the first entry wins.
	 */
	private OverlayKey find(String name) {
		for (OverlayKey key : keys) {
			if (key.key.equals(name)) {
				return key;
			}
		}
		return null;
	}

	private boolean covers(String name) {
		return find(name) != null;
	}

	/**
	 * With onlyChanged, a value is written only when it differs, so propagate leaves unchanged
	 * keys alone. The default is copied either way.
	 */
	private static void copy(OverlayKey key, IPreferenceStore from, IPreferenceStore to, boolean onlyChanged) {
		switch (key.type) {
		case BOOLEAN:
			if (!onlyChanged || from.getBoolean(key.key) != to.getBoolean(key.key)) {
				to.setValue(key.key, from.getBoolean(key.key));
			}
			to.setDefault(key.key, from.getDefaultBoolean(key.key));
			break;
		case INT:
			if (!onlyChanged || from.getInt(key.key) != to.getInt(key.key)) {
				to.setValue(key.key, from.getInt(key.key));
			}
			to.setDefault(key.key, from.getDefaultInt(key.key));
			break;
		default:
			if (!onlyChanged || !from.getString(key.key).equals(to.getString(key.key))) {
				to.setValue(key.key, from.getString(key.key));
			}
			to.setDefault(key.key, from.getDefaultString(key.key));
		}
	}

	/** Copies the parent's values in. */
	public void load() {
		for (OverlayKey key : keys) {
			copy(key, parent, store, false);
		}
	}

	/** Writes the values that differ back to the parent. */
	public void propagate() {
		for (OverlayKey key : keys) {
			// The working copy's defaults are copied to the parent as well.
			copy(key, store, parent, true);
		}
	}

	/** Sets every key to its default. */
	public void loadDefaults() {
		// Only the working copy is reset. The parent changes on propagate.
		for (OverlayKey key : keys) {
			setToDefault(key.key);
		}
	}

	public void start() {
		// Starting twice adds the listener once.
		if (!started) {
			parent.addPropertyChangeListener(parentListener);
			started = true;
		}
	}

	public void stop() {
		if (started) {
			parent.removePropertyChangeListener(parentListener);
			started = false;
		}
	}

	/**
	 * Listeners hear the working copy, and parent changes only once copied in.
	 */
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		store.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		store.removePropertyChangeListener(listener);
	}

	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		store.firePropertyChangeEvent(name, oldValue, newValue);
	}

	public boolean contains(String name) {
		return store.contains(name);
	}

	public boolean getBoolean(String name) {
		return store.getBoolean(name);
	}

	public boolean getDefaultBoolean(String name) {
		return store.getDefaultBoolean(name);
	}

	public double getDefaultDouble(String name) {
		return store.getDefaultDouble(name);
	}

	public float getDefaultFloat(String name) {
		return store.getDefaultFloat(name);
	}

	public int getDefaultInt(String name) {
		return store.getDefaultInt(name);
	}

	public long getDefaultLong(String name) {
		return store.getDefaultLong(name);
	}

	public String getDefaultString(String name) {
		return store.getDefaultString(name);
	}

	public double getDouble(String name) {
		return store.getDouble(name);
	}

	public float getFloat(String name) {
		return store.getFloat(name);
	}

	public int getInt(String name) {
		return store.getInt(name);
	}

	public long getLong(String name) {
		return store.getLong(name);
	}

	public String getString(String name) {
		return store.getString(name);
	}

	public boolean isDefault(String name) {
		return store.isDefault(name);
	}

	public boolean needsSaving() {
		return store.needsSaving();
	}

	public void putValue(String name, String value) {
		// Writes to keys the overlay does not cover are ignored. Reading such keys gives the
		// working copy's empty defaults.
		if (covers(name)) {
			store.putValue(name, value);
		}
	}

	public void setDefault(String name, double value) {
		if (covers(name)) {
			store.setDefault(name, value);
		}
	}

	public void setDefault(String name, float value) {
		if (covers(name)) {
			store.setDefault(name, value);
		}
	}

	public void setDefault(String name, int value) {
		if (covers(name)) {
			store.setDefault(name, value);
		}
	}

	public void setDefault(String name, long value) {
		if (covers(name)) {
			store.setDefault(name, value);
		}
	}

	public void setDefault(String name, String defaultObject) {
		if (covers(name)) {
			store.setDefault(name, defaultObject);
		}
	}

	public void setDefault(String name, boolean value) {
		if (covers(name)) {
			store.setDefault(name, value);
		}
	}

	public void setToDefault(String name) {
		// Not limited to covered keys, unlike the setters.
		store.setToDefault(name);
	}

	public void setValue(String name, double value) {
		if (covers(name)) {
			store.setValue(name, value);
		}
	}

	public void setValue(String name, float value) {
		if (covers(name)) {
			store.setValue(name, value);
		}
	}

	public void setValue(String name, int value) {
		if (covers(name)) {
			store.setValue(name, value);
		}
	}

	public void setValue(String name, long value) {
		if (covers(name)) {
			store.setValue(name, value);
		}
	}

	public void setValue(String name, String value) {
		if (covers(name)) {
			store.setValue(name, value);
		}
	}

	public void setValue(String name, boolean value) {
		if (covers(name)) {
			store.setValue(name, value);
		}
	}
}
