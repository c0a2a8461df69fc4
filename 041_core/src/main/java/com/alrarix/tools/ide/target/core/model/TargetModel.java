package com.alrarix.tools.ide.target.core.model;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionType;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The model of a target: the system element, and the processes and threads that the data
 * providers find. A refresh hands each provider the keys it serves (the keys that hold children
 * first, since other keys read the elements below), marks the keys that failed on their elements,
 * and tells the target listeners of the changed elements once it ends. A snapshot is a copy of
 * the persistent data that no provider touches: refreshing it moves its current index.
 */
public class TargetModel extends TargetDataElement implements ITargetModel {

	public static final String DATA_PROVIDERS_ID = TargetCorePlugin.PLUGIN_ID + ".dataProviders"; //$NON-NLS-1$

	/**
	 * The keys whose data is the element's children; see servesChildren.
	 */
	private static final Set<DataKey> CHILD_KEYS = Set.of(IDataKeyList.sysProcesses, IDataKeyList.procThreads);

	private final ITargetConnection connection;
	private final List<TargetDataElement> elements = new ArrayList<>();
	/**
	 * Null until first asked for; then filled from the extension registry.
	 */
	private List<TargetDataProvider> providers;
	/** The time the data is read at; null for the latest data. */
	Long currentTime;
	private final Set<TargetDataElement> changed = new LinkedHashSet<>();
	/**
	 * How many refreshes are running; events wait while it is above 0.
	 */
	private int refreshing;
	/**
	 * The last index nextIndex gave out, in milliseconds.
	 */
	private long lastIndex;

	/** A model whose providers are those registered for the connection's type. */
	public TargetModel(ITargetConnection connection) {
		this(connection, null);
	}

	public TargetModel(ITargetConnection connection, List<TargetDataProvider> providers) {
		// The system's id is 0 and its name the connection's.
		super(null, null, TYPE_SYS, 0, connection.getName());
		this.connection = connection;
		// The model's own fields don't exist yet while the super constructor runs, so the model
		// adds itself here.
		elements.add(this);
		if (providers != null) {
			// Copied, so the caller's list can change later without touching the model's
			// providers.
			setProviders(new ArrayList<>(providers));
		}
	}

	synchronized void add(TargetDataElement element) {
		elements.add(element);
	}

	public ITargetConnection getConnection() {
		return connection;
	}

	public ITargetDataElement getSystem() {
		return this;
	}

	private void setProviders(List<TargetDataProvider> list) {
		for (TargetDataProvider provider : list) {
			provider.setModel(this);
		}
		providers = list;
	}

	private synchronized List<TargetDataProvider> providers() {
		if (providers == null) {
			List<TargetDataProvider> list = new ArrayList<>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			// With no registry or no type, the model ends up with no providers.
			ITargetConnectionType type = connection.getTargetConfiguration().getType();
			if (registry != null && type != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(DATA_PROVIDERS_ID)) {
					if (type.matchesType(element.getAttribute("type"))) { //$NON-NLS-1$
						try {
							list.add((TargetDataProvider) element.createExecutableExtension("class")); //$NON-NLS-1$
						} catch (CoreException e) {
							// A provider that fails to load is logged and left out; the others
							// still serve.
							TargetCorePlugin.log(e.getStatus());
						}
					}
				}
			}
			setProviders(list);
		}
		return providers;
	}

	public DataKey[] getRegisteredDataKeys() {
		// A key served by two providers is listed once, in the order first seen.
		Set<DataKey> keys = new LinkedHashSet<>();
		for (TargetDataProvider provider : providers()) {
			keys.addAll(Arrays.asList(provider.getKeys()));
		}
		return keys.toArray(new DataKey[keys.size()]);
	}

	public IRefreshIndex getCurrentSnapshotIndex() {
		synchronized (this) {
			if (currentTime != null) {
				return new RefreshIndex(currentTime);
			}
		}
		// Outside the lock: getLatestIndex takes it through indexOf.
		return getLatestIndex(true);
	}

	/** @return a new index, later than any this model gave before */
	private synchronized IRefreshIndex nextIndex() {
		// Strictly increasing even within the same millisecond or when the clock goes back: with
		// lastIndex 1000 and the clock at 1000, this gives 1001.
		lastIndex = Math.max(lastIndex + 1, System.currentTimeMillis());
		return new RefreshIndex(lastIndex);
	}

	ITargetRefreshRequest createRefreshRequest(TargetDataElement element, DataKey[] keys) {
		TargetRefreshRequest request = new TargetRefreshRequest(this, nextIndex(), null);
		request.add(element, keys);
		return request;
	}

	/** @return a refresh of the system's keys at the index, whose progress the site hears of */
	ITargetRefreshRequest createRefreshRequest(IRefreshIndex index, IUpdateSite site) {
		TargetRefreshRequest request = new TargetRefreshRequest(this, index, site);
		List<DataKey> keys = new ArrayList<>();
		for (DataKey key : getRegisteredDataKeys()) {
			// The children key is of class all; add resolves it to sysProcesses.
			if (DataKey.CLASS_SYSTEM.equals(key.getKeyClass()) || DataKey.CLASS_ALL.equals(key.getKeyClass())) {
				keys.add(key);
			}
		}
		request.add(this, keys.toArray(new DataKey[keys.size()]));
		return request;
	}

	IStatus refresh(TargetRefreshRequest target, List<RefreshRequest> requests, IProgressMonitor monitor) {
		synchronized (this) {
			// Counted, so events made during nested or overlapping refreshes wait until the last
			// one ends.
			refreshing++;
		}
		try {
			// A snapshot has no providers: refreshing it only moves the time its data is read at,
			// and every request succeeds.
			if (this instanceof ITargetDataElementSnapshot) {
				synchronized (this) {
					currentTime = target.getRefreshIndex().getTime();
				}
				for (RefreshRequest request : requests) {
					request.succeeded();
				}
			} else if (!connection.isConnected()) {
				for (RefreshRequest request : requests) {
					request.failed(connection.getConnectionStatus().getMessage());
				}
			} else {
				gather(target, requests, monitor);
				if (monitor != null && monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
			}
			return Status.OK_STATUS;
		} finally {
			synchronized (this) {
				refreshing--;
			}
			// Fires the events held during the refresh, unless another refresh still runs.
			flush();
		}
	}

	private void gather(TargetRefreshRequest target, List<RefreshRequest> requests, IProgressMonitor monitor) {
		List<TargetDataProvider> ordered = new ArrayList<>(providers());
		// Providers serving child keys go first; the sort is stable, so the others keep their
		// registration order.
		ordered.sort((a, b) -> Boolean.compare(!servesChildren(a), !servesChildren(b)));
		// One tick per provider.
		SubMonitor progress = SubMonitor.convert(monitor, ordered.size() + 1);
		Set<DataKey> served = new LinkedHashSet<>();
		for (TargetDataProvider provider : ordered) {
			List<DataKey> keys = Arrays.asList(provider.getKeys());
			List<RefreshRequest> parts = new ArrayList<>();
			for (RefreshRequest request : requests) {
				List<DataKey> part = new ArrayList<>();
				for (DataKey key : request.keys) {
					// A key served by two providers is handed to both.
					if (keys.contains(key)) {
						part.add(key);
					}
				}
				if (!part.isEmpty()) {
					// Each part holds only this provider's keys, in the request's order.
					parts.add(new RefreshRequest(request.element, part.toArray(new DataKey[part.size()]), target));
					served.addAll(part);
				}
			}
			// After a cancel, the remaining providers' parts fail as canceled instead of running.
			if (parts.isEmpty() || progress.isCanceled()) {
				for (RefreshRequest part : parts) {
					part.failed("Canceled"); //$NON-NLS-1$
				}
				progress.worked(1);
				continue;
			}
			try {
				provider.refresh(target, parts.toArray(new IRefreshRequest[parts.size()]), progress.split(1));
			} catch (RuntimeException e) {
				TargetCorePlugin.log(e);
				for (RefreshRequest part : parts) {
					part.failed(e.toString());
				}
			}
		}
		for (RefreshRequest request : requests) {
			// Keys no provider serves fail with their own reason.
			List<DataKey> unserved = new ArrayList<>(Arrays.asList(request.keys));
			unserved.removeAll(served);
			if (!unserved.isEmpty()) {
				new RefreshRequest(request.element, unserved.toArray(new DataKey[unserved.size()]), target)
						.failed("No data provider serves " + unserved); //$NON-NLS-1$
			}
		}
	}

	private static boolean servesChildren(TargetDataProvider provider) {
		for (DataKey key : provider.getKeys()) {
			if (CHILD_KEYS.contains(key)) {
				return true;
			}
		}
		return false;
	}

	/** Notes a changed element; the listeners hear of it now, or when the running refresh ends. */
	void changed(TargetDataElement element) {
		synchronized (this) {
			changed.add(element);
		}
		flush();
	}

	private void flush() {
		TargetEvent[] events;
		synchronized (this) {
			// While a refresh runs, changes pile up; the set keeps each element once, in
			// first-change order.
			if (refreshing > 0 || changed.isEmpty()) {
				return;
			}
			events = new TargetEvent[changed.size()];
			int i = 0;
			for (TargetDataElement element : changed) {
				events[i++] = new TargetEvent(element, TargetEvent.CHANGED);
			}
			changed.clear();
		}
		// Listeners are called outside the lock, so they can read the model without blocking it.
		TargetCorePlugin plugin = TargetCorePlugin.getDefault();
		if (plugin != null) {
			plugin.getTargetRegistry().fireTargetEvents(events);
		}
	}

	/**
	 * @return the earliest or latest index the element (with its descendants, if asked) holds data
	 *     at, or the index 0 when it holds none
	 */
	synchronized IRefreshIndex indexOf(TargetDataElement element, boolean includeChildren, boolean latest) {
		Long result = null;
		for (TargetDataElement e : elements) {
			if (e == element || includeChildren && e.isDescendantOf(element)) {
				for (TreeMap<Long, Object> history : e.data.values()) {
					if (!history.isEmpty()) {
						long time = latest ? history.lastKey() : history.firstKey();
						if (result == null || (latest ? time > result : time < result)) {
							result = time;
						}
					}
				}
			}
		}
		// 0 means no data at all; getSnapshot relies on that.
		return new RefreshIndex(result == null ? 0 : result);
	}

	public synchronized ITargetDataElementSnapshot getSnapshot(ITargetDataElement element) {
		Snapshot copy = new Snapshot(connection);
		Map<TargetDataElement, TargetDataElement> copies = new IdentityHashMap<>();
		copies.put(this, copy);
		// Parents come before children in the list, so the parent's copy already exists here.
		for (TargetDataElement e : elements) {
			if (e != this) {
				copies.put(e, new SnapshotElement(copy, copies.get(e.parent), e.getType(), e.getID(), e.name));
			}
		}
		for (TargetDataElement e : elements) {
			TargetDataElement to = copies.get(e);
			for (Map.Entry<DataKey, TreeMap<Long, Object>> entry : e.data.entrySet()) {
				// Only persistent keys are copied; the snapshot doesn't hold the others.
				if (entry.getKey().isPersistent()) {
					TreeMap<Long, Object> history = new TreeMap<>();
					for (Map.Entry<Long, Object> value : entry.getValue().entrySet()) {
						// Element arrays are mapped to the copies; any other value is shared with
						// the model.
						history.put(value.getKey(), copyValue(value.getValue(), copies));
					}
					to.data.put(entry.getKey(), history);
				}
			}
		}
		long latest = indexOf(this, true, true).getTime();
		// The model's current time if it has one, else its latest data, else now when it holds no
		// data.
		copy.currentTime = currentTime != null ? currentTime : latest != 0 ? latest : System.currentTimeMillis();
		return (ITargetDataElementSnapshot) copies.get(element);
	}

	private static Object copyValue(Object value, Map<TargetDataElement, TargetDataElement> copies) {
		if (value instanceof ITargetDataElement[]) {
			ITargetDataElement[] elements = ((ITargetDataElement[]) value).clone();
			for (int i = 0; i < elements.length; i++) {
				elements[i] = copies.get(elements[i]);
			}
			return elements;
		}
		return value;
	}

	/** Lets go of the data providers. */
	public void dispose() {
		List<TargetDataProvider> list;
		synchronized (this) {
			list = providers;
			// Left empty, not null, so a later providers() call doesn't load them from the
			// registry again.
			providers = new ArrayList<>();
		}
		if (list != null) {
			for (TargetDataProvider provider : list) {
				provider.dispose();
			}
		}
	}

	/** The system of a snapshot. */
	static final class Snapshot extends TargetModel implements ITargetDataElementSnapshot {

		Snapshot(ITargetConnection connection) {
			// An empty provider list, so the registry is never consulted for a snapshot.
			super(connection, new ArrayList<>());
		}

		public ITargetDataElementSnapshot getParentSnapshot() {
			return null;
		}
	}

	/** A process or thread of a snapshot. */
	static final class SnapshotElement extends TargetDataElement implements ITargetDataElementSnapshot {

		SnapshotElement(TargetModel model, TargetDataElement parent, int type, int id, String name) {
			super(model, parent, type, id, name);
		}

		public ITargetDataElementSnapshot getParentSnapshot() {
			return (ITargetDataElementSnapshot) getParent();
		}
	}
}
