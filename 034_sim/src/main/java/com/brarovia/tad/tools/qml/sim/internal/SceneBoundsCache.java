package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.internal.bridge.IViewManager;
import com.brarovia.tad.tools.qml.sim.internal.snap.SnappingSupport;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * The class responsible for maintaining and informing others when boundary information changes.
 */
public final class SceneBoundsCache {

	private static Logger logger = Logger.getLogger("simulator.hud"); //$NON-NLS-1$

	private final Lock lock = new ReentrantLock();

	private final IViewManager<IAtom, NativeObject> manager;

	private final Map<Bounds, Reference<IAtom>> boundsMap = new HashMap<Bounds, Reference<IAtom>>(
			64, 0.9f);
	private final Map<IAtom, Bounds> backReferenceMap = new WeakHashMap<IAtom, Bounds>(64, 0.9f);

	private final List<Listener> listeners = Collections.synchronizedList(new LinkedList<Listener>());
	private final SnappingSupport snapping;
	

	/**
	 * The listener interface for receiving bounds cache events. The class that is interested in
	 * processing a bounds event implements this interface, and the object created with that class
	 * is registered with the cache using its addListener method. When the bounds change, that
	 * object's appropriate method is invoked.
	 * 
	 */
	public interface Listener {

		/** Quite simply notifies listeners that the entries have changed. */
		void entriesChanged();

	}

	/**
	 * Instantiates a new SceneBoundsCache.
	 * @param manager the node manager
	 * @param snapping the snapping support instance so that update information is synchronized with the
	 * hit testing and display
	 */
	public SceneBoundsCache(final IViewManager<IAtom, NativeObject> manager, SnappingSupport snapping) {
		this.manager = manager;
		this.snapping = snapping;
	}

	// Hit testing; not implemented, always returns null.
	public List<Entry<Bounds, IAtom>> hit(final Point point) {
		return null;
	}

	// Refresh cache; rawPtrs and bounds are parallel arrays.
	public void refresh(final long[] rawPtrs, final Bounds[] bounds) {
		
		// Snapping data is cleared first so it is rebuilt from the same arrays as the maps below.
		snapping.clear();
		
		logger.finer("Refreshing bounds cache with: " + Arrays.toString(bounds)); //$NON-NLS-1$
		
		// The new maps are filled outside the lock and swapped in afterwards, so readers hold the
		// lock only briefly.
		Map<Bounds, Reference<IAtom>> localMap = new HashMap<Bounds, Reference<IAtom>>(64, 0.9f);
		Map<IAtom, Bounds> backMap = new HashMap<IAtom, Bounds>(64, 0.9f);
		
		// The bounds array must be at least as long as rawPtrs; pointers with no model are dropped
		// from both maps and from snapping.
		for (int i = 0; i < rawPtrs.length; i++) {
			
			long pointer = rawPtrs[i];
			IAtom model = manager.getModel(pointer);
			if (model != null) {

				// Populate local collections
				localMap.put(bounds[i], new WeakReference<IAtom>(model));
				backMap.put(model, bounds[i]);

				// Populate snapping instance
				snapping.append(rawPtrs[i], bounds[i]);
				
			}

			
		}
		
		// Both maps are replaced under one lock so getBounds and contains never see one map
		// updated without the other.
		try {
			
			lock.lock();
			boundsMap.clear();
			boundsMap.putAll(localMap);

			backReferenceMap.clear();
			backReferenceMap.putAll(backMap);
			
		} finally {
			
			lock.unlock();

		}
		
		// Notify listeners of the changes.
		for (Listener next : listeners.toArray(new Listener[0])) {
			next.entriesChanged();
		}

	}

	public void addListener(final Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(final Listener listener) {
		listeners.remove(listener);
	}

	public IAtom[] contains(final Rectangle rect) {
		
		Set<Entry<Bounds, Reference<IAtom>>> enumeration;
		
		try {
			
			lock.lock();
			// A copy of the map is taken under the lock; the iteration below runs unlocked on that
			// copy, so a refresh cannot disturb it.
			enumeration = new HashMap<Bounds, Reference<IAtom>>(boundsMap).entrySet();
			
		} finally {
			
			lock.unlock();
			
		}
		
		final List<IAtom> result = new LinkedList<IAtom>();
		for (Entry<Bounds, Reference<IAtom>> entry : enumeration) {
			if (entry.getKey().isInside(rect)) {
				
				// The atom may already be collected; such entries are left out of the result.
				IAtom e = entry.getValue().get();
				if (e != null) {
					result.add(e);
				}
				
			}
		}

		return result.toArray(new IAtom[result.size()]);
	}

	/**
	 * Gets the bounds for the given object. 
	 * @param atom the object to look up
	 * @return the corresponding bounds
	 */
	public Bounds getBounds(final IAtom atom) {
		try {
			
			lock.lock();
			// Returns null for atoms absent from the last refresh.
			return backReferenceMap.get(atom);
			
		} finally {
			lock.unlock();
		}
	}

}
