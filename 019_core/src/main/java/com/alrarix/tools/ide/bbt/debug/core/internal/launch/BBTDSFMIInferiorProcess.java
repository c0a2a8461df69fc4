/*
 * Supplies the debugged program's input stream for BBT launches. When the session's GDB control
 * service is a BBTDSFGDBControl, the stream comes from the system process behind the launch's
 * process to debug; otherwise the inherited stream is used. The control service is looked up once,
 * at construction, through this plug-in's bundle context, so the plug-in must already be started.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.qde.debug.internal.core.QNXProcess;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFMIInferiorProcess;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.osgi.framework.BundleContext;

public class BBTDSFMIInferiorProcess extends QDEDSFMIInferiorProcess {
    
    private IGDBControl fCommandControl;

    public BBTDSFMIInferiorProcess(IRunControl.IContainerDMContext container, OutputStream gdbOutputStream) {
        super(container, gdbOutputStream);
        BundleContext bundleContext = BBTDebugCore.getContext();
        DsfServicesTracker tracker = new DsfServicesTracker(bundleContext, fSession.getId());
        // Stays null or non-matching when the session has no such service yet or it is another
        // type, such as BBTDSFGDBControl_7_4, which does not extend BBTDSFGDBControl.
        fCommandControl = (IGDBControl)tracker.getService(IGDBControl.class);
    }
    
    @Override
    public InputStream getInputStream() {
        if (fInputStream != null) {
            return fInputStream;
        }
        // Get the program's inputstream
        if (fCommandControl instanceof BBTDSFGDBControl) {
            IQNXProcess p = ((BBTDSFGDBControl)fCommandControl).fLaunch.getProcessToDebug();
            if (p instanceof QNXProcess) {
                Process sysP = ((QNXProcess)p).getSystemProcess();
                if (sysP != null) {
                    fInputStream = sysP.getInputStream();
                }
            }
        }             
        // Also reached when the process is not a QNXProcess or has no system process; a null from
        // here is not cached, so the next call looks again.
        if (fInputStream == null) {
            fInputStream = super.getInputStream(); 
        }
        return fInputStream;
    }
}
