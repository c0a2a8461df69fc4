package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.Disposable;

import java.util.logging.Logger;

/**
 * Abstract tool handles interactive events.
 */
public abstract class AbstractInteractiveTool<V> implements InteractiveTool, Disposable {
	protected static final Logger logger = Logger.getLogger("simulator.tool");
	private boolean disposed = false;
	private boolean activated;

	/**
	 * Tool registers automatically when created.
	 */
	protected AbstractInteractiveTool() {
		// Registration happens inside the base constructor, so this object is handed to Activator
		// before any subclass fields are set.
		Activator.register(this);
	}

	// ------------------------------------------------------------------------
	// Obligatory
	public void dispose() {
		// This only marks the tool; isDisposed() lets callers skip a tool that is done.
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Subclasses that override these methods should call super, otherwise isActivated() will not
	 * track the tool's state.
	 */
	public void activateTool(ToolContext tool) throws Exception {
		this.activated = true;
	}

	public void deactivateTool() {
		this.activated = false;
	}

	public void reload() {
	}

	protected boolean isActivated() {
		return activated;
	}

	// ------------------------------------------------------------------------
	// Helper methods:
	protected ToolClient getClient() {
		return DesignUtil.getToolClient();
	}

	/**
	 * Gives client stored data for corresponding client.
	 * 
	 * @return stored data, or null if there is no client.
	 */
	protected V get() {
		ToolClient client = getClient();
		if (client != null) {
			// Data belongs to the current client, so a different client gives a different value.
			// Null comes back whenever there is no client.
			return client.getData();
		} else {
			return null;
		}
	}

	/**
	 * Removes data from client data pocket.
	 * 
	 * @return old value.
	 */
	protected V remove() {
		ToolClient client = getClient();
		if (client != null) {
			return client.removeData();
		} else {
			return null;
		}
	}

	protected boolean isModelOk(ToolClient client) {
		// The model counts as usable only when its context reports no unrecoverable error. The
		// client must not be null.
		return ((Boolean) client.readModel(new ToolClient.ModelReader<Boolean>() {
			public Boolean read(IModel model) {
				return !model.getContext().hasAnyUnrecoverableError();

			}
		})).booleanValue();
	}
}
