// Stand-in for Eclipse CDT DSF's DsfSession: a debug session with its executor, the services
// registered in it (kept here rather than in the OSGi registry) and its event listeners.
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;

public class DsfSession {

	private static final Map<String, DsfSession> SESSIONS = new ConcurrentHashMap<String, DsfSession>();
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final String id;
	private final String ownerId;
	private final DsfExecutor executor;
	private final List<Registration> services = new CopyOnWriteArrayList<Registration>();
	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	private DsfSession(String id, String ownerId, DsfExecutor executor) {
		this.id = id;
		this.ownerId = ownerId;
		this.executor = executor;
	}

	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session = new DsfSession(String.valueOf(NEXT_ID.getAndIncrement()), ownerId, executor);
		SESSIONS.put(session.id, session);
		return session;
	}

	public static void endSession(DsfSession session) {
		SESSIONS.remove(session.id);
	}

	/** @return the active session of that id, or null */
	public static DsfSession getSession(String sessionId) {
		return sessionId == null ? null : SESSIONS.get(sessionId);
	}

	public static boolean isSessionActive(String sessionId) {
		return getSession(sessionId) != null;
	}

	public boolean isActive() {
		return SESSIONS.get(id) == this;
	}

	public String getId() {
		return id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public DsfExecutor getExecutor() {
		return executor;
	}

	/** Registers a service under the given types. */
	public void registerService(IDsfService service, Class<?>... types) {
		services.add(new Registration(service, types));
	}

	public void unregisterService(IDsfService service) {
		services.removeIf(r -> r.service == service);
	}

	/** @return the first registered service of the type, or null */
	public <V> V getService(Class<V> type) {
		for (Registration r : services) {
			for (Class<?> c : r.types) {
				if (type.isAssignableFrom(c) && type.isInstance(r.service)) {
					return type.cast(r.service);
				}
			}
		}
		return null;
	}

	/** @return the registered services, first registered first */
	public List<IDsfService> getServices() {
		List<IDsfService> result = new ArrayList<IDsfService>();
		for (Registration r : services) {
			result.add(r.service);
		}
		return result;
	}

	public void addServiceEventListener(Object listener) {
		listeners.add(listener);
	}

	public void removeServiceEventListener(Object listener) {
		listeners.remove(listener);
	}

	/**
	 * Calls, on the executor, every listener method marked {@link DsfServiceEventHandler} whose one
	 * parameter accepts the event.
	 */
	public void dispatchEvent(final Object event) {
		// Unlike DSF's dispatchEvent, which also takes the sender's service properties to match
		// against listener filters, this stub has neither, so every fitting handler of every
		// listener gets the event.
		try {
			executor.execute(() -> dispatch(event));
		} catch (RejectedExecutionException e) {
			// the session has ended
		}
	}

	private void dispatch(Object event) {
		for (Object listener : listeners) {
			for (Method m : listener.getClass().getMethods()) {
				if (m.isAnnotationPresent(DsfServiceEventHandler.class) && m.getParameterCount() == 1
						&& m.getParameterTypes()[0].isInstance(event)) {
					try {
						m.invoke(listener, event);
					} catch (IllegalAccessException | InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private static final class Registration {
		final IDsfService service;
		final Class<?>[] types;

		Registration(IDsfService service, Class<?>[] types) {
			this.service = service;
			this.types = types;
		}
	}
}
