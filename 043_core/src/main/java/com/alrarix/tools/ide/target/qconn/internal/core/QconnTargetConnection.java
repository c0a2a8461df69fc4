package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.target.core.model.TargetEvent;
import com.alrarix.tools.ide.target.core.model.TargetModel;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;

import org.eclipse.core.runtime.IStatus;

/**
 * The connection to a target-agent target. While connected, a {@link QconnConnectionThread}
 * keeps it alive; its status is the thread's.
 */
public class QconnTargetConnection implements ITargetConnection {

	private final QconnTargetConfiguration configuration;
	private final TargetModel model;
	/**
	 * Read and replaced only while holding this connection's monitor.
	 */
	QconnConnectionThread thread;

	public QconnTargetConnection(QconnTargetConfiguration configuration) {
		this.configuration = configuration;
		this.model = new TargetModel(this);
	}

	public String getName() {
		return configuration.getName();
	}

	public QconnTargetConfiguration getTargetConfiguration() {
		return configuration;
	}

	public ITargetModel getTargetModel() {
		return model;
	}

	/**
	 * Synchronized on this object, the same lock the delegate holds when replacing the thread. An
	 * ended thread keeps reporting its last status.
	 */
	public synchronized IStatus getConnectionStatus() {
		return thread == null ? NOT_CONNECTED : thread.getConnectionStatus();
	}

	public boolean isConnected() {
		// Only an OK status counts as connected.
		return getConnectionStatus().isOK();
	}

	/** @return where the target agent listens */
	public IQConnDescriptor getQConnDescriptor() {
		QconnTargetDescriptor descriptor = configuration.getDescriptor();
		// A new descriptor on each call, so host and port are read as they stand now.
		return new QConnDescriptor(getName(), descriptor.getQconnHostName(), descriptor.getQconnPort(), false);
	}

	/** Tells the target listeners that the connection's status changed. */
	void statusChanged() {
		TargetCorePlugin plugin = TargetCorePlugin.getDefault();
		// With no plug-in instance, no event is fired.
		if (plugin != null) {
			plugin.getTargetRegistry().fireTargetEvents(new TargetEvent[] { new TargetEvent(model, TargetEvent.CHANGED) });
		}
	}

	@Override
	public String toString() {
		return getName();
	}
}
