package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import java.io.OutputStream;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.GDBProcesses;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * The processes service of a gdb (before 7.2) that debugs a program on a target; the program's
 * process is a {@link QDEDSFMIInferiorProcess}.
 */
public class QDEDSFGDBProcesses extends GDBProcesses {

	public QDEDSFGDBProcesses(DsfSession session) {
		super(session);
	}

	@Override
	protected MIInferiorProcess getMIInferiorProcess(IRunControl.IContainerDMContext containerDmc, OutputStream gdbOutputStream) {
		// Before 7.2 this service creates the program's process; from 7.2 on, the start sequence
		// does, and it creates the same type.
		return new QDEDSFMIInferiorProcess(containerDmc, gdbOutputStream);
	}
}
