package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.GDBProcesses_7_0;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * The processes service of a gdb 7.2 or later that debugs a program on a target: it starts
 * debugging through {@link QDEDSFStartOrRestartProcessSequence_7_4}.
 */
public class QDEDSFGDBProcesses_7_4 extends GDBProcesses_7_0 {

	public QDEDSFGDBProcesses_7_4(DsfSession session) {
		super(session);
	}

	@Override
	protected Sequence getStartOrRestartProcessSequence(DsfExecutor executor, IRunControl.IContainerDMContext containerDmc,
			Map<String, Object> attributes, boolean restart, DataRequestMonitor<IRunControl.IContainerDMContext> rm) {
		// From 7.2 on, the start sequence creates the program's process, so starting and
		// restarting both go through this subclass; the restart flag is passed on unchanged.
		return new QDEDSFStartOrRestartProcessSequence_7_4(executor, containerDmc, attributes, restart, rm);
	}
}
