package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGDBProcesses;

import java.io.OutputStream;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;

@SuppressWarnings("restriction")
public class BBTDSFGDBProcesses extends QDEDSFGDBProcesses {
    /**
     * Constructor for the DSF GDB process
     * 
     * @param session
     *            The debug session to servce
     */
    public BBTDSFGDBProcesses(DsfSession session) {
        super(session);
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
       // Only the pre-7.2 control class is matched; a BBTDSFGDBControl_7_4 is not disconnected
       // here.
       if (controlService instanceof BBTDSFGDBControl) {
           ((BBTDSFGDBControl)controlService).disconnect(new RequestMonitor(ImmediateExecutor.getInstance(), null));
       }
       //call super 
       super.eventDispatched(e);       
   }

   /**
    * Created lazily, then reused for the rest of this service's life.
    */
   private MIInferiorProcess fMIInferiorProcess;

   /**
    * This is the method responsible for creating the GDBProcess class that
    * handles launching the program.
    * 
    * @param containerDmc
    *            the ID for the running gdb
    * @param gdbOutputStream
    *            the program output from GDB
    * @return the in-memory Java object representing the running process
    */
   @Override
   protected MIInferiorProcess getMIInferiorProcess(IRunControl.IContainerDMContext containerDmc, OutputStream gdbOutputStream)
   { 
       // Later calls return the first process and ignore the new containerDmc and stream
       // arguments.
       if (fMIInferiorProcess == null) {
           fMIInferiorProcess = new BBTDSFMIInferiorProcess(containerDmc, gdbOutputStream);
       }
       return fMIInferiorProcess; 
   }
    
}
