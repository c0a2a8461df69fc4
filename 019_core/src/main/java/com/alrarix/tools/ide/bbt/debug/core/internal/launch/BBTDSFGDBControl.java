package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGDBControl;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class BBTDSFGDBControl extends QDEDSFGDBControl {

    protected IQDELaunch fLaunch;
    private QDELaunchSessionType sessionType;
    protected ILaunchConfiguration fConfig;
    private boolean fDisconnected = false;

    
    private boolean fTerminated;

    /**
     * Class that handles control of the Command line interface for DSF.
     * 
     * @param session
     *            the debug session
     * @param config
     *            the launch configuration
     * @param factory
     *            the command factory
     * @param launch
     *            the launch being controlled
     * @param sessionType
     *            the kind of launch session
     */
    public BBTDSFGDBControl(DsfSession session, ILaunchConfiguration config,
            CommandFactory factory, IQDELaunch launch, QDELaunchSessionType sessionType) {
        super(session, config, factory, launch, sessionType);
        fLaunch = launch;
        this.sessionType = sessionType;
        fConfig = config;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.cdt.dsf.gdb.service.GDBControl#terminate(org.eclipse.cdt.dsf.concurrent.RequestMonitor)
     */
    @Override
    public void terminate(final RequestMonitor rm) {
    	// Terminate can be requested more than once; later calls complete the monitor at once
    	// without repeating the shutdown.
    	if (fTerminated) {
    		rm.done();
    		return;
    	}
    	fTerminated = true;
        // Attach sessions must not kill the target process, so they only disconnect from it.
        boolean isAttach =  sessionType == QDELaunchSessionType.DEBUGATTACH || sessionType ==QDELaunchSessionType.PROFILEATTACH;
        if (isAttach) {
            disconnect(rm);
            return;
        }
        
        // Serial debug skips the whole shutdown and only completes rm.
        if (!QDELaunchUtils.isSerialDebug(fConfig)) {
		// If GDB is already taken care of, there is nothing left to do
			if (fDisconnected) {
				 // This return leaves rm incomplete; it is reached only after an earlier
				 // disconnect.
				 return;
			}
		 
			try {
				// A failure to kill the target process is ignored, so GDB shutdown still goes
				// ahead; a launch ended before its program was started has no process to kill.
				if (fLaunch.getProcessToDebug() != null) {
					fLaunch.getProcessToDebug().terminate();
				}
			} catch (DebugException e) {
			}

			// Put GDB in a state where it can be killed without waiting for
			// any User operation
			IGDBBackend gdbBackend = (IGDBBackend) getServicesTracker()
					.getService(IGDBBackend.class);
			if (gdbBackend != null) {
				gdbBackend.interrupt();
			}
			
			// The abort is queued after the interrupt, and the base terminate runs whatever the
			// abort's outcome.
			ICommand<MIInfo> cmd = getCommandFactory().createCLIExecAbort(getContext());			

			queueCommand(cmd, new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
				@Override
				protected void handleCompleted() {
					BBTDSFGDBControl.super.terminate(rm);
				}
			});
        } else {
            rm.done();
        }
    }
    
   /**
    * The flag is set after super.terminate returns, so it is still false while that call runs.
    */
   public void disconnect(final RequestMonitor rm) {
       super.terminate(rm);
       fDisconnected = true;
   }
   
}
