package com.alrarix.tools.ide.target.core.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.PlatformObject;

/**
 * An element of a {@link TargetModel}. Each key's data is kept by refresh index; reads answer
 * with the data at the model's current index (the latest for a live model). All data of a model
 * is guarded by the model's lock.
 */
class TargetDataElement extends PlatformObject implements ITargetDataElement, ITargetDataInfo {

	/**
	 * Shared and empty, so returning it needs no copy.
	 */
	static final ITargetDataElement[] NO_ELEMENTS = new ITargetDataElement[0];

	final TargetModel model;
	final TargetDataElement parent;
	private final int type;
	private final int id;
	volatile String name;
	/**
	 * Per key, data by refresh time; the TreeMap keeps times sorted for floorEntry and lastEntry.
	 */
	final Map<DataKey, TreeMap<Long, Object>> data = new HashMap<>();
	private final Set<DataKey> failed = new LinkedHashSet<>();

	/** A model passes null as its own model. */
	TargetDataElement(TargetModel model, TargetDataElement parent, int type, int id, String name) {
		// A model can't pass itself before its constructor runs, so null stands for itself; it
		// adds itself to its element list.
		this.model = model == null ? (TargetModel) this : model;
		this.parent = parent;
		this.type = type;
		this.id = id;
		this.name = name;
		if (model != null) {
			// The model lists elements in creation order, so a parent is always listed before its
			// children.
			model.add(this);
		}
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getID() {
		return id;
	}

	public ITargetModel getTargetModel() {
		return model;
	}

	public ITargetDataElement getParent() {
		return parent;
	}

	/** @return the key that holds this element's children, or null for a thread */
	DataKey childKey() {
		return type == TYPE_SYS ? IDataKeyList.sysProcesses : type == TYPE_PROC ? IDataKeyList.procThreads : null;
	}

	/** @return the key itself, or for {@link IDataKeyList#children} the key of this element's children */
	DataKey resolve(DataKey key) {
		// A thread has no child key, so there the children key stays as it is.
		return IDataKeyList.children.equals(key) && childKey() != null ? childKey() : key;
	}

	public ITargetDataElement[] getChildren() {
		Object children = childKey() == null ? null : getData(childKey());
		// A copy, so callers can't alter the kept history; anything but an element array reads as
		// no children.
		return children instanceof ITargetDataElement[] ? ((ITargetDataElement[]) children).clone() : NO_ELEMENTS;
	}

	public Object getData(DataKey key) {
		synchronized (model) {
			TreeMap<Long, Object> history = data.get(resolve(key));
			if (history == null) {
				return null;
			}
			// For a snapshot, the latest data at or before its current time; null when all data is
			// later.
			Map.Entry<Long, Object> entry = model.currentTime == null ? history.lastEntry()
					: history.floorEntry(model.currentTime);
			return entry == null ? null : entry.getValue();
		}
	}

	public void setData(IRefreshIndex index, DataKey key, Object value, boolean notify) {
		synchronized (model) {
			// Data at the same index and key overwrites the earlier value.
			data.computeIfAbsent(resolve(key), k -> new TreeMap<>()).put(index.getTime(), value);
		}
		// Notified outside the lock; changed takes the model's lock itself and fires events
		// without it.
		if (notify) {
			model.changed(this);
		}
	}

	public DataKey[] getFailedRefreshKeys() {
		synchronized (model) {
			return failed.toArray(new DataKey[failed.size()]);
		}
	}

	/** Records how a refresh of the keys went: a null reason clears their failure. */
	void refreshed(DataKey[] keys, String reason) {
		synchronized (model) {
			if (reason == null) {
				// A success clears only these keys; other failed keys stay marked.
				failed.removeAll(Arrays.asList(keys));
			} else {
				failed.addAll(Arrays.asList(keys));
			}
		}
		// Listeners hear of a success as well as a failure.
		model.changed(this);
	}

	public ITargetRefreshRequest createRefreshRequest(DataKey[] keys) {
		return model.createRefreshRequest(this, keys);
	}

	/** @return the child of that type and id among the current children, or null */
	TargetDataElement findChild(int childType, int childId) {
		// Searches the children as last refreshed, read at the current index.
		for (ITargetDataElement child : getChildren()) {
			if (child.getType() == childType && child.getID() == childId) {
				return (TargetDataElement) child;
			}
		}
		return null;
	}

	boolean isDescendantOf(TargetDataElement ancestor) {
		// The element counts as its own descendant.
		for (TargetDataElement e = this; e != null; e = e.parent) {
			if (e == ancestor) {
				return true;
			}
		}
		return false;
	}

	public IRefreshIndex getEarliestIndex() {
		return model.indexOf(this, true, false);
	}

	public IRefreshIndex getLatestIndex(boolean includeChildren) {
		return model.indexOf(this, includeChildren, true);
	}

	@Override
	public String toString() {
		return name;
	}
}
