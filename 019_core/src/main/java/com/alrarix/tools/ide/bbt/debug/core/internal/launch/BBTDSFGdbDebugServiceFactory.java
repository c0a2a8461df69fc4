package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFCommandFactory;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFCommandFactory_pre_6_8;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGdbDebugServiceFactory;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Creates the DSF services used by the BBT debug launcher,
 * chosen by GDB version.
 */
public class BBTDSFGdbDebugServiceFactory extends QDEDSFGdbDebugServiceFactory implements IDsfDebugServicesFactory {
    
    
    public BBTDSFGdbDebugServiceFactory(String version, IQDELaunch launch, QDELaunchSessionType sessionType) {
        super(version, launch, sessionType);
    }
    
    @Override
    protected ICommandControl createCommandControl(DsfSession session, ILaunchConfiguration config)
    {
    	// String comparison, not numeric: "10.0" sorts below "6.8" and would get the pre-6.8
    	// factory.
    	if("7.2".compareTo(fVersion)<=0){    		
	        return new BBTDSFGDBControl_7_4(session, config, new QDEDSFCommandFactory(), fLaunch, sessionType);   
    	}else if("6.8".compareTo(fVersion) <= 0) {    		
    		return new BBTDSFGDBControl(session, config, new QDEDSFCommandFactory(), fLaunch, sessionType);				
		}
		else{
			return new BBTDSFGDBControl(session, config, new QDEDSFCommandFactory_pre_6_8(), fLaunch, sessionType);
		}
    }
    
    @Override
	protected IProcesses createProcessesService(DsfSession session) {
    	// The same 7.2 string threshold as for the control, so that control and processes come
    	// from the same generation.
    	if("7.2".compareTo(fVersion)<=0){
    		return new BBTDSFGDBProcesses_7_4(session);
    	}
    	else{
    		return new BBTDSFGDBProcesses(session);
    	}
    }
}
