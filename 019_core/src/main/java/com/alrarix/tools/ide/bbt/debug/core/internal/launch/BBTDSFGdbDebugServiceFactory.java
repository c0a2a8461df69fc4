package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.bbt.internal.core.utils.BlackberryTabletSDKUtils;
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
    	// Versions compare segment by segment as numbers, so "10.0" is newer than "6.8".
    	if(BlackberryTabletSDKUtils.compareVersions("7.2", fVersion)<=0){    		
	        return new BBTDSFGDBControl_7_4(session, config, new QDEDSFCommandFactory(), fLaunch, sessionType);   
    	}else if(BlackberryTabletSDKUtils.compareVersions("6.8", fVersion) <= 0) {    		
    		return new BBTDSFGDBControl(session, config, new QDEDSFCommandFactory(), fLaunch, sessionType);				
		}
		else{
			return new BBTDSFGDBControl(session, config, new QDEDSFCommandFactory_pre_6_8(), fLaunch, sessionType);
		}
    }
    
    @Override
	protected IProcesses createProcessesService(DsfSession session) {
    	// The same 7.2 threshold as for the control, so that control and processes come
    	// from the same generation.
    	if(BlackberryTabletSDKUtils.compareVersions("7.2", fVersion)<=0){
    		return new BBTDSFGDBProcesses_7_4(session);
    	}
    	else{
    		return new BBTDSFGDBProcesses(session);
    	}
    }
}
