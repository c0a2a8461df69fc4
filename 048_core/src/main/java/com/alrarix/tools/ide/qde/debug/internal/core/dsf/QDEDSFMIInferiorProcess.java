package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import java.io.OutputStream;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;

/**
 * The program on a target that a gdb session debugs, as a process.
 */
public class QDEDSFMIInferiorProcess extends MIInferiorProcess {

	public QDEDSFMIInferiorProcess(IRunControl.IContainerDMContext container, OutputStream gdbOutputStream) {
		// Adds nothing to MIInferiorProcess; both processes services create this type for the
		// program.
		super(container, gdbOutputStream);
	}
}
