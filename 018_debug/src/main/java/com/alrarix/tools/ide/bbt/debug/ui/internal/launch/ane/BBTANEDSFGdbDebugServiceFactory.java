/*
 * Debug service factory that differs from its parent only in the backend it creates. Each DSF
 * session gets a BBTANEDSFGDBBackend, so that session uses the ANE shared library ordering and the
 * adl program lookup.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch.ane;

import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTDSFGdbDebugServiceFactory;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

public class BBTANEDSFGdbDebugServiceFactory extends BBTDSFGdbDebugServiceFactory {

  public BBTANEDSFGdbDebugServiceFactory(String version, IQDELaunch launch,
      QDELaunchSessionType sessionType) {
    super(version, launch, sessionType);
  }

  protected IMIBackend createBackendGDBService(DsfSession session, ILaunchConfiguration lc) {
    return new BBTANEDSFGDBBackend(session, lc, sessionType);
  }
}
