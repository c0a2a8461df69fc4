package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.ToolSupportTask;
import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.control.Control;
import com.brarovia.tad.tools.qml.sim.control.CustomControl;
import com.brarovia.tad.tools.qml.sim.control.GetBoundsCallback;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.control.ToolSupport;
import com.brarovia.tad.tools.qml.sim.internal.bridge.ExtensibleViewManager;
import com.brarovia.tad.tools.qml.sim.internal.bridge.IBridge;
import com.brarovia.tad.tools.qml.sim.internal.bridge.IViewManager;

import java.util.Arrays;
import java.util.Collection;

/**
 * Task collects bounds for the controls of all bridges known to the view manager.
 */
public class BoundsCollectorTask implements ToolSupportTask, GetBoundsCallback {
	
	// Properties
	private final SceneBoundsCache cache;
	private final ToolClient client;
	private int lastMessage;

	/**
	 * Setups tool for the purpose of completing ToolSupport operations.
	 * 
	 * @param cache
	 *            where bounds go, should be not null.
	 * @param client
	 *            used to get hold on important stuff like ViewManager.
	 */
	public BoundsCollectorTask(SceneBoundsCache cache, ToolClient client) {
		this.cache = cache;
		this.client = client;
	}

	/**
	 * Configures tool support to get bounds for the objects, required by the tool.
	 */
	@Override
	public void run(ToolSupport ts) {
		// A new id is taken on every run, so replies from earlier requests fail the id check in
		// bounds() and are dropped.
		lastMessage = client.getNextMessageId();
		Object service = client.getService(IViewManager.class);
		// Without an ExtensibleViewManager the bridges cannot be listed, so no request is sent.
		// lastMessage has already moved on, so earlier pending replies are still dropped.
		if (!(service instanceof ExtensibleViewManager)) {
			return;
		}
		ExtensibleViewManager evm = (ExtensibleViewManager) service;
		Collection<IBridge<IAtom, NativeObject>> bridges = evm.bridges();
		long[] objectPointers = extractIds(bridges);
		Activator.logger.fine(String.format("Requesting bounds for following objects: %s; %d in total.", Arrays.toString(objectPointers),
				objectPointers.length));
		ts.getBounds(lastMessage, objectPointers, this);
	}

	/**
	 * Converts bridges to objectPointers to get bounds for.
	 * 
	 * @param bridges
	 *            to convert to pointers.
	 * @return long array with pointers, resized as small as possible.
	 */
	private long[] extractIds(Collection<IBridge<IAtom, NativeObject>> bridges) {
		long[] result = new long[bridges.size()];
		int i = 0;
		for (IBridge<IAtom, NativeObject> bridge : bridges) {
			NativeObject view = bridge.getView();
			// Only real Control views with a positive native pointer are requested;
			// CustomControl.NULL and views with no pointer are skipped.
			if ((view instanceof Control) && !CustomControl.NULL.equals(view)) {
				long ptr = view.getNativePtr();
				if (ptr > 0) {
					result[i++] = ptr;
				}
			}
		}
		// Skipped bridges leave unused slots at the end, so the array is trimmed to the i pointers
		// actually filled.
		long[] adjusted = new long[i];
		System.arraycopy(result, 0, adjusted, 0, i);
		return adjusted;
	}

	@Override
	public void bounds(int messageId, long[] objectPointers, Bounds[] bounds) {
		if (messageId != lastMessage) {
			return;
		}
		// Pointers and bounds are paired by index, so a length mismatch cannot be stored in the
		// cache.
		if (objectPointers.length != bounds.length) {
			throw new IllegalArgumentException("Number of objectPointers is not same as number of bounds.");
		}
		cache.refresh(objectPointers, bounds);
	}
}
