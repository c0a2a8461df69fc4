package com.alrarix.tools.ide.target.core;

import com.alrarix.tools.ide.target.core.model.ITargetEventListener;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.target.core.model.TargetEvent;
import com.alrarix.tools.ide.target.core.model.TargetModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;

/**
 * The targets of the workspace and the connection types. A target is a project whose
 * configuration a connection type reads (see {@link ITargetConnectionDelegate#loadConfiguration});
 * the registry keeps one connection to each, and follows the workspace: a project that is added,
 * removed, opened, closed, given other natures or whose configuration file changes is read again.
 * Listeners hear of targets added and removed and of the models' data changes.
 */
public class TargetRegistry implements IResourceChangeListener {

	public static final String CONNECTION_TYPES_ID = TargetCorePlugin.PLUGIN_ID + ".connectionTypes"; //$NON-NLS-1$

	/** The name of the file a target project keeps its configuration in. */
	public static final String CONFIGURATION_FILE = ".target"; //$NON-NLS-1$

	/**
	 * Filled on first use and read under this object's lock.
	 */
	private Map<String, ConnectionType> types;
	/**
	 * Null until first use and again after dispose(). The next use reads all projects again.
	 */
	private Map<IProject, ITargetConnection> connections;
	/**
	 * Remembers the delegate that made each connection, so that dispose disconnects through that
	 * same delegate.
	 */
	private final Map<ITargetConnection, ITargetConnectionDelegate> delegates = new LinkedHashMap<>();
	/**
	 * ListenerList iterates over a snapshot, so a listener may remove itself while events are
	 * being fired.
	 */
	private final ListenerList<ITargetEventListener> listeners = new ListenerList<>();

	/** @return the connections to the workspace's targets */
	public synchronized ITargetConnection[] getTargets() {
		return connections().values().toArray(new ITargetConnection[0]);
	}

	/** @return the models of the workspace's targets */
	public ITargetModel[] getTargetModels() {
		// The targets are copied under the lock. Their models are read outside it.
		ITargetConnection[] targets = getTargets();
		ITargetModel[] models = new ITargetModel[targets.length];
		for (int i = 0; i < targets.length; i++) {
			models[i] = targets[i].getTargetModel();
		}
		return models;
	}

	/** @return the connection to the target of that name, or null */
	public ITargetConnection getConnectionByName(String name) {
		for (ITargetConnection connection : getTargets()) {
			if (connection.getName().equals(name)) {
				return connection;
			}
		}
		return null;
	}

	/** @return the registered connection type with that id, or null */
	public synchronized ITargetConnectionType getTargetConfigurationType(String id) {
		return types().get(id);
	}

	public void addTargetListener(ITargetEventListener listener) {
		listeners.add(listener);
	}

	public void removeTargetListener(ITargetEventListener listener) {
		listeners.remove(listener);
	}

	/** Hands the events to every listener; a failing listener is logged and the others still hear. */
	public void fireTargetEvents(TargetEvent[] events) {
		// Handled in registration order. An exception from one listener does not stop the rest.
		for (ITargetEventListener listener : listeners) {
			try {
				listener.handleTargetEvents(events);
			} catch (RuntimeException e) {
				TargetCorePlugin.log(e);
			}
		}
	}

	private Map<String, ConnectionType> types() {
		if (types == null) {
			types = new LinkedHashMap<>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				// Types keep extension-registry order. With duplicate ids, the last one wins.
				for (IConfigurationElement element : registry.getConfigurationElementsFor(CONNECTION_TYPES_ID)) {
					ConnectionType type = new ConnectionType(element);
					types.put(type.getId(), type);
				}
			}
		}
		return types;
	}

	private Map<IProject, ITargetConnection> connections() {
		if (connections == null) {
			connections = new LinkedHashMap<>();
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				load(project);
			}
			// The listener is registered once, on first load, and dispose() removes it.
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		}
		return connections;
	}

	/** Reads the project's target, if it holds one, through the types that extend no other. */
	private ITargetConnection load(IProject project) {
		if (!project.isOpen()) {
			return null;
		}
		for (ConnectionType type : types().values()) {
			// Only root types probe projects. A configuration whose own type is a subtype still
			// gets the subtype's delegate.
			if (type.parentId != null) {
				continue;
			}
			try {
				ITargetConfiguration configuration = type.getDelegate().loadConfiguration(project);
				if (configuration != null) {
					ITargetConnectionType own = configuration.getType();
					// When the configuration's type is not registered, the delegate of the type
					// that read it is used instead.
					ITargetConnectionDelegate delegate = (own != null ? own : type).getDelegate();
					ITargetConnection connection = delegate.createConnection(configuration, null);
					connections.put(project, connection);
					delegates.put(connection, delegate);
					return connection;
				}
			} catch (CoreException e) {
				TargetCorePlugin.log(e.getStatus());
			}
		}
		return null;
	}

	public void resourceChanged(IResourceChangeEvent event) {
		List<TargetEvent> events = new ArrayList<>();
		synchronized (this) {
			// The children of the workspace root delta are the projects.
			for (IResourceDelta delta : event.getDelta().getAffectedChildren()) {
				if (touchesTarget(delta)) {
					IProject project = (IProject) delta.getResource();
					// A changed target is never updated in place. Its old connection is disposed
					// and a new one is made, giving REMOVED and then ADDED.
					ITargetConnection old = connections.remove(project);
					if (old != null) {
						dispose(old);
						events.add(new TargetEvent(old.getTargetModel(), TargetEvent.REMOVED));
					}
					// A removed project is not read again. A closed one gives null from load.
					ITargetConnection added = delta.getKind() == IResourceDelta.REMOVED ? null : load(project);
					if (added != null) {
						events.add(new TargetEvent(added.getTargetModel(), TargetEvent.ADDED));
					}
				}
			}
		}
		// Fired outside the lock so that listeners can call back into the registry without
		// deadlocking.
		if (!events.isEmpty()) {
			fireTargetEvents(events.toArray(new TargetEvent[events.size()]));
		}
	}

	/** A project added or removed, opened or closed, given other natures or another configuration. */
	private static boolean touchesTarget(IResourceDelta delta) {
		// Projects that were added or removed always count.
		if (delta.getKind() != IResourceDelta.CHANGED) {
			return true;
		}
		// OPEN covers both opening and closing. DESCRIPTION covers changed natures.
		if ((delta.getFlags() & (IResourceDelta.OPEN | IResourceDelta.DESCRIPTION)) != 0) {
			return true;
		}
		for (IResourceDelta child : delta.getAffectedChildren()) {
			// Only a configuration file directly inside the project counts. Deeper files with that
			// name are ignored.
			if (child.getResource().getType() == IResource.FILE && child.getResource().getName().equals(CONFIGURATION_FILE)) {
				return true;
			}
		}
		return false;
	}

	private void dispose(ITargetConnection connection) {
		try {
			// Removing the delegate here also drops the connection from the map. A failing
			// disconnect is logged, and the model is still disposed below.
			delegates.remove(connection).disconnect(connection);
		} catch (RuntimeException e) {
			TargetCorePlugin.log(e);
		}
		if (connection.getTargetModel() instanceof TargetModel) {
			((TargetModel) connection.getTargetModel()).dispose();
		}
	}

	/**
	 * Called by the plug-in on stop. Afterwards connections is null, so a later use reads
	 * everything again and registers the listener again.
	 */
	synchronized void dispose() {
		if (connections != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
			for (ITargetConnection connection : connections.values()) {
				dispose(connection);
			}
			connections = null;
		}
	}

	/** A type registered on the extension point. */
	private final class ConnectionType implements ITargetConnectionType {

		private final IConfigurationElement element;
		private final String parentId;
		private ITargetConnectionDelegate delegate;

		ConnectionType(IConfigurationElement element) {
			this.element = element;
			this.parentId = element.getAttribute("parent"); //$NON-NLS-1$
		}

		public String getId() {
			return element.getAttribute("id"); //$NON-NLS-1$
		}

		public boolean matchesType(String id) {
			if (getId().equals(id)) {
				return true;
			}
			// Follows the parent chain by id. A type that names itself as its parent stops there.
			ConnectionType parent = parentId == null ? null : types.get(parentId);
			return parent != null && parent != this && parent.matchesType(id);
		}

		/**
		 * The delegate is created once per type, on the first call. The lock is per type.
		 */
		public synchronized ITargetConnectionDelegate getDelegate() throws CoreException {
			if (delegate == null) {
				delegate = (ITargetConnectionDelegate) element.createExecutableExtension("delegate"); //$NON-NLS-1$
			}
			return delegate;
		}

		@Override
		public String toString() {
			return getId();
		}
	}
}
