/*
 * Start-or-restart sequence created by BBTDSFGDBProcesses_7_4. It differs from its parent only in
 * the inferior process it builds: a BBTDSFMIInferiorProcess, made on the first request and reused
 * afterwards.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFStartOrRestartProcessSequence_7_4;

import java.io.OutputStream;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;

public class BBTDSFStartOrRestartProcessSequence_7_4 extends QDEDSFStartOrRestartProcessSequence_7_4 {

    public BBTDSFStartOrRestartProcessSequence_7_4(DsfExecutor executor,
			IRunControl.IContainerDMContext containerDmc,
			Map<String, Object> attributes, boolean restart,
			DataRequestMonitor<IRunControl.IContainerDMContext> rm) {
		super(executor, containerDmc, attributes, restart, rm);
	}

	private MIInferiorProcess fMIInferiorProcess;
    
    @Override
    protected MIInferiorProcess getMIInferiorProcess(IRunControl.IContainerDMContext containerDmc, OutputStream gdbOutputStream) {
        // Built once per sequence; later calls return this first process and ignore their
        // arguments, even when a different container or stream is passed.
        if (fMIInferiorProcess == null) {
            fMIInferiorProcess = new BBTDSFMIInferiorProcess(containerDmc, gdbOutputStream);
        }
        return fMIInferiorProcess;        
    }

}
