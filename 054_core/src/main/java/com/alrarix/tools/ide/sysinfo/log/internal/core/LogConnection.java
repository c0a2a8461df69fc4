package com.alrarix.tools.ide.sysinfo.log.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.target.core.model.TargetModel;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The connection to a log: its model holds the data of every sample of the log, read when the
 * connection is made. A log is always there, so the connection is always connected.
 */
public class LogConnection implements ITargetConnection {

	private final LogConfiguration configuration;
	private final SysinfoLogFile log;
	private final TargetModel model;

	public LogConnection(LogConfiguration configuration) throws CoreException {
		this.configuration = configuration;
		// The whole file is parsed here; a read failure means no connection is made.
		this.log = SysinfoLogFile.read(configuration.getFile());
		LogDataProvider provider = new LogDataProvider(log.getKeys());
		// load reaches the model through the provider's connection, so it must come after the
		// model is created and assigned.
		this.model = new TargetModel(this, List.of(provider));
		provider.load(log);
	}

	/** @return the name of the target the log was taken from */
	public String getName() {
		String name = log.getAttribute(SysinfoLogFile.ATTR_TARGET_NAME);
		// A log without a target name is named after its file.
		return name == null ? configuration.getName() : name;
	}

	public LogConfiguration getTargetConfiguration() {
		return configuration;
	}

	public ITargetModel getTargetModel() {
		return model;
	}

	public boolean isConnected() {
		return true;
	}

	public IStatus getConnectionStatus() {
		return Status.OK_STATUS;
	}

	@Override
	public String toString() {
		return getName();
	}
}
