package com.alrarix.tools.ide.sysinfo.log.core;

import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;

/**
 * The history: the system snapshots kept to be looked at and replayed, in the order they were
 * added. A system is kept once; adding it again tells the listeners it changed.
 */
public class HistoryManager {

	/**
	 * One history for the whole process.
	 */
	private static final HistoryManager MANAGER = new HistoryManager();

	private final List<ITargetDataElementSnapshot> systems = new ArrayList<>();
	private final ListenerList<IHistoryManagerListener> listeners = new ListenerList<>();

	public static HistoryManager getManager() {
		return MANAGER;
	}

	public void addHistoryManagerListener(IHistoryManagerListener listener) {
		listeners.add(listener);
	}

	public void removeHistoryManagerListener(IHistoryManagerListener listener) {
		listeners.remove(listener);
	}

	public void addTargetSystem(ITargetDataElementSnapshot system) {
		boolean added;
		// The check and the add share the lock, so two threads adding the same system keep it
		// once.
		synchronized (this) {
			added = !systems.contains(system) && systems.add(system);
		}
		// Listeners are called outside the lock, on the caller's thread.
		for (IHistoryManagerListener listener : listeners) {
			if (added) {
				listener.systemAdded(system);
			} else {
				listener.systemChanged(system);
			}
		}
	}

	public void removeTargetSystem(ITargetDataElementSnapshot system) {
		boolean removed;
		synchronized (this) {
			// Removing a system that is not held tells no listener.
			removed = systems.remove(system);
		}
		if (removed) {
			for (IHistoryManagerListener listener : listeners) {
				listener.systemRemoved(system);
			}
		}
	}

	public synchronized ITargetDataElementSnapshot[] getTargetSystems() {
		// A copy, so callers can walk it while other threads add or remove.
		return systems.toArray(new ITargetDataElementSnapshot[systems.size()]);
	}

	/** @return whether the history holds the system itself (not one of its elements) */
	public synchronized boolean contains(ITargetDataElementSnapshot system) {
		return systems.contains(system);
	}
}
