/*
 * Launch delegate for BBT configurations. Its download-and-launch job creates a BBTLauncher, names
 * the job after the upload mode, then runs init, the architecture and version checks and the
 * launch, in that order, under one SubMonitor. Connection checks go to BBTDebugUIUtils, and
 * application release goes to BBTLaunchUtils.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.bbt.debug.core.LaunchTracing;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLauncher;
import com.alrarix.tools.ide.qde.debug.internal.core.QDELaunch;
import com.alrarix.tools.ide.qde.internal.ui.launch.QDELaunchConfigurationDelegate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class BBTLaunchConfigurationDelegate extends QDELaunchConfigurationDelegate {

    @Override
    protected String getPluginID() {
        // The plugin ID comes from BBTLaunchUtils rather than the superclass.
        return BBTLaunchUtils.getPluginID();
    }

    @Override
    protected QDELaunchConfigurationDelegate.QDELaunchJob createDownloadAndLaunchJob(final ILaunchConfigurationWorkingCopy config,
                                                                                                       final QDELaunch launch, final String mode) {
       
        // Created with an empty name; doRun sets the real one once the upload mode is known.
        return new QDELaunchJob(this, "", config, launch, mode){

            @Override
            protected void doRun( IProgressMonitor monitor ) throws CoreException {
                // create/load launcher
                BBTLauncher launcher;
                try {
                    // The delegate's tool delegates are handed to the launcher, so they are part
                    // of this launch.
                    launcher = BBTLaunchUtils.getBBTLauncher(launch, config, mode, BBTLaunchConfigurationDelegate.this.getToolDelegates());
                    LaunchTracing.trace( "Start BBTLauncher doLaunch" ); //$NON-NLS-1$
                    String uploadMode = launcher.getUploadMode();
                    LaunchTracing.trace( "BBTLaunchConfigurationDelegate.doLaunch - Got launcher object and upload mode" ); //$NON-NLS-1$
                    String name;
                    // Any mode not listed, including null, gets the full upload-and-start name.
                    if ( "package_only".equals( uploadMode ) ) {
                        name = "Packaging the application"; //$NON-NLS-1$
                    } else if ( "not_upload".equals( uploadMode ) ) {
                        name = "Starting the application"; //$NON-NLS-1$
                    } else if ( "upload_only".equals( uploadMode ) ) {
                        name = "Uploading the application"; //$NON-NLS-1$
                    } else if ( "upload_sync".equals( uploadMode ) ) {
                        name = "Syncing and starting the application"; //$NON-NLS-1$
                    } else {
                        name = "Uploading and starting the application"; //$NON-NLS-1$
                    }

                    setName( name );
                    // The launch step is given the largest share of the progress.
                    SubMonitor progress = SubMonitor.convert( monitor, 100 );
                    LaunchTracing.trace( "BBTLaunchConfigurationDelegate.doLaunch - progress object created" ); //$NON-NLS-1$                   
                    launcher.init( progress.newChild( 10 ) );
                    // The architecture check aborts outright before the version prompt can appear,
                    // and launch runs only if neither check throws.
                    BBTDebugUIUtils.verifyArchitecture( launcher, progress.newChild( 20 ) );
                    BBTDebugUIUtils.verifyVersions( launcher, progress.newChild( 20 ) );                 
                    launcher.launch( progress.newChild( 70 ) );
                }catch(OperationCanceledException e) {
                    // A cancel from any step cleans the launch up and ends the job with
                    // CANCEL_STATUS instead of an error; a CoreException passes on to the caller.
                    launch.cleanup();
                    done(Status.CANCEL_STATUS);
                }
            }
            
        };
    }

    @Override
    protected void releaseApplication( QDELaunch launch ) throws CoreException {
        // Nothing is released when there is no process to debug.
        if ( launch.getProcessToDebug() != null ) {
            BBTLaunchUtils.releaseApplicationOnTarget( launch );
        }        
    }

    @Override
    protected void checkConnectionStatus( final ILaunch launch ) throws CoreException, OperationCanceledException
    {
        // Target resolution, the target picker and the connection all happen in BBTDebugUIUtils.
        BBTDebugUIUtils.checkConnectionStatus(launch);
    }

}
