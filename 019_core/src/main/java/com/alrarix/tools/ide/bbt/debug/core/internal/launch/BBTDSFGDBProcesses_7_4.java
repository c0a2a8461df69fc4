package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGDBProcesses_7_4;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;

@SuppressWarnings("restriction")
public class BBTDSFGDBProcesses_7_4 extends QDEDSFGDBProcesses_7_4 {
    /**
     * Constructor for the DSF GDB process
     * 
     * @param session
     *            The debug session to servce
     */
    public BBTDSFGDBProcesses_7_4(DsfSession session) {
        super(session);
    }

    /**
     * Swaps in the BBT sequence so that it creates BBTDSFMIInferiorProcess objects.
     */
    @Override
    protected Sequence getStartOrRestartProcessSequence(DsfExecutor executor, IRunControl.IContainerDMContext containerDmc, 
            Map<String, Object> attributes, boolean restart, DataRequestMonitor<IRunControl.IContainerDMContext> rm)
    {
        return new BBTDSFStartOrRestartProcessSequence_7_4(executor, containerDmc, attributes, restart, rm);
    }
    
    /**
     * Handles the feedback from GDB to indicate if the program exited.
    */
   @SuppressWarnings("restriction")
   @Override
   @DsfServiceEventHandler
   public void eventDispatched(IRunControl.IExitedDMEvent e)
   {      
       // Check to see if the control command is for the BBTSDK connection
       //because we need special disconnect for BBTSDK
       IGDBControl controlService = getServicesTracker().getService(IGDBControl.class);
       // This service is paired with BBTDSFGDBControl_7_4, which is not a BBTDSFGDBControl, so
       // this branch is not taken for it.
       if (controlService instanceof BBTDSFGDBControl) {
           ((BBTDSFGDBControl)controlService).disconnect(new RequestMonitor(ImmediateExecutor.getInstance(), null));
       }
       //call super 
       super.eventDispatched(e);       
   }

   
}
