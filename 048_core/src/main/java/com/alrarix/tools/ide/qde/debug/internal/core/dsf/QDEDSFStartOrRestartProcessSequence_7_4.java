package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import java.io.OutputStream;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.StartOrRestartProcessSequence_7_0;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;

/**
 * Starts debugging a program on a target with gdb 7.2 or later; the program's process is a
 * {@link QDEDSFMIInferiorProcess}.
 */
public class QDEDSFStartOrRestartProcessSequence_7_4 extends StartOrRestartProcessSequence_7_0 {

	public QDEDSFStartOrRestartProcessSequence_7_4(DsfExecutor executor, IRunControl.IContainerDMContext containerDmc,
			Map<String, Object> attributes, boolean restart, DataRequestMonitor<IRunControl.IContainerDMContext> rm) {
		super(executor, containerDmc, attributes, restart, rm);
	}

	@Override
	protected MIInferiorProcess getMIInferiorProcess(IRunControl.IContainerDMContext container, OutputStream gdbOutputStream) {
		// Both a start and a restart create the program's process here, so a restarted program is
		// a QDEDSFMIInferiorProcess too.
		return new QDEDSFMIInferiorProcess(container, gdbOutputStream);
	}
}
