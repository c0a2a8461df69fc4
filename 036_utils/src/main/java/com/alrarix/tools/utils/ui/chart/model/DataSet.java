package com.alrarix.tools.utils.ui.chart.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data of a chart plot, which tells its listeners when a change asks for it.
 */
public abstract class DataSet {

	/**
	 * Copy-on-write, so listeners may be added or removed during a notification and from other
	 * threads.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(Runnable listener) {
		listeners.remove(listener);
	}

	protected void changed(boolean notify) {
		if (notify) {
			// Listeners run on the calling thread, inside the caller's lock when it holds one.
			for (Runnable next : listeners) {
				next.run();
			}
		}
	}
}
