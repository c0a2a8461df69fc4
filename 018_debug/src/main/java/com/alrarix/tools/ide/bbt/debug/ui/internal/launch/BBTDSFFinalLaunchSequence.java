/*
 * Runs the final stage of a remote debug launch as an ordered list of named steps, which the DSF
 * reflection sequence calls one by one through their @Execute methods. getQNXSteps returns a
 * two-step list when the upload attribute asks for package-only, and the full list otherwise.
 * stepInitBBTLauncher creates the shared launcher and progress, and the verify and download steps
 * use both, so it must run before them. Each step shown ends its request monitor once, and on
 * failure it usually calls fLaunch.cleanup and sets an error status. The parent's attach,
 * profile-attach and serial flags turn several steps into no-ops.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLauncher;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.alrarix.tools.ide.qde.internal.ui.launch.dsf.QDEDSFFinalLaunchSequence;
import com.alrarix.tools.ide.target.core.ITargetConnection;

import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class BBTDSFFinalLaunchSequence extends QDEDSFFinalLaunchSequence {
	/**
	 * Full step order. The two verify steps and the download step come after stepInitBBTLauncher
	 * because they read launcher and progress. stepGetProcessIDRemoteAttach comes before the
	 * attach steps, so the target pid is set when they run.
	 */
	private String[]                         fBBTSteps              = {
	        "stepCheckTargetConnection",
	        "stepInitializeQDEDSFFinalLaunchSequence",
	        "stepSetExecutable",
	        "stepInitBBTLauncher",
	        "stepVerifyDeviceAndBinaryArchitecture",
	        "stepVerifyDeviceAndTargetVersion",
	        "stepPrepareAndDownloadBinariesRemote",
	        "stepGetProcessIDRemoteAttach",
	        "stepNotifyDelegatePreRelease",
	        "stepStartQNXSession",
	        "stepAttachToProcessRemote",
	        "stepReleaseApplicationOnTarget",
	        "stepAttachToProcessRemoteAttach",
	        "stepSetSIGTERMDefault",
	        "stepNotifyDelegatePostRelease" };

	/**
	 * Package-only order: the launcher is created, then binaries are prepared and downloaded. No
	 * debugger session steps follow.
	 */
	private String[]                         fBBTPackageOnlySteps   = {
			"stepInitBBTLauncher",
			"stepPrepareAndDownloadBinariesRemote" };

	/**
	 * Set once in the constructor. It decides which list getQNXSteps returns.
	 */
	private boolean									 isPackageOnly;
	
	/**
	 * Created with 100 units in stepInitBBTLauncher. Children are then taken in step order: 10 for
	 * init, 20 for each verify step, and 70 for download.
	 */
	private SubMonitor                       progress;

	/**
	 * Null until stepInitBBTLauncher succeeds. The later steps call into it without a null check.
	 */
	public BBTLauncher launcher;

	public BBTDSFFinalLaunchSequence(DsfSession session, Map<String, Object> attributes, QDEDSFLaunch launch, QDELaunchSessionType sessionType, RequestMonitorWithProgress pm,
	                List<IQDELaunchToolDelegate> toolDelegates, ILaunchConfigurationWorkingCopy config) {
		super(session, attributes, launch, sessionType, pm, toolDelegates, config);
		
		// The attribute comes from the launch attributes map, with a default when it is absent.
		String uploadMode = (String) CDebugUtils.getAttribute(attributes,
                "com.alrarix.tools.ide.bbt.debug.core.upload", //$NON-NLS-1$
                ""); //$NON-NLS-1$
		// Only the exact value "package_only" selects the short list. Any other value, including
		// the default, selects fBBTSteps.
		isPackageOnly = "package_only".equals(uploadMode); //$NON-NLS-1$
	}
	
	public String[] getQNXSteps() {
		return isPackageOnly ? fBBTPackageOnlySteps : fBBTSteps;
	}
	
	/**
	 * check the target,if the target not connected
	 * should skip all the steps.
	 * 
	 * @param requestMonitor
	 */
	@ReflectionSequence.Execute
    public void stepCheckTargetConnection(RequestMonitor requestMonitor) {
		// Over serial no check is made and the step ends at once.
		if (!fSerial) { 
			try {
	            ITargetConnection conn = fLaunch.getTargetConnection();
	            if (!conn.isConnected()) {
	            	// Thrown inside the try so that a disconnected target and a CoreException from
	            	// getTargetConnection share one cleanup and status path.
	            	throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Target is not connected"));
	            }
	        } catch (CoreException e) {
	        	fLaunch.cleanup();
	            requestMonitor.setStatus(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", -1, e.getMessage(), e));
	        } finally {
	        	// Runs on both success and error, so the monitor is ended exactly once. An error
	        	// status then stops the sequence.
	        	requestMonitor.done();
	        }
		} else {
			requestMonitor.done();
		}
    }
	
	@ReflectionSequence.Execute
    public void stepInitBBTLauncher(RequestMonitor requestMonitor) {
		progress = SubMonitor.convert(fProgressMonitor, 100);
        try {
        	// Created for "debug" mode with the configuration and this launch's tool delegates.
        	launcher = BBTLaunchUtils.getBBTLauncher(fLaunch, fConfiguration, "debug", fToolDelegates);
        	launcher.init(progress.newChild(10));
        } catch (OperationCanceledException e) {
            // On cancel the monitor is marked cancelled rather than given an error status.
            requestMonitor.cancel();
            fLaunch.cleanup();
        } catch (CoreException e) {
            fLaunch.cleanup();
            requestMonitor.setStatus(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", -1, e.getLocalizedMessage(), e));
        } finally {
            requestMonitor.done();
        }
    }
	
	/**
	 * Verifies that the device architecture fits the binary.
	 * @param requestMonitor
	 */
	@ReflectionSequence.Execute
    public void stepVerifyDeviceAndBinaryArchitecture(RequestMonitor requestMonitor) {
		try {
			// Requires launcher from stepInitBBTLauncher. It takes a 20-unit child of progress.
			BBTDebugUIUtils.verifyArchitecture(launcher, progress.newChild(20));
		} catch (OperationCanceledException e) {
            requestMonitor.cancel();
            fLaunch.cleanup();
        } catch (CoreException e) {
            fLaunch.cleanup();
            requestMonitor.setStatus(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", -1, e.getLocalizedMessage(), e));
        } finally {
            requestMonitor.done();
        }
	}
	
	/**
	 * Verifies that the device and target versions fit together.
	 * @param requestMonitor
	 */
	@ReflectionSequence.Execute
    public void stepVerifyDeviceAndTargetVersion(RequestMonitor requestMonitor) {
		try {
			// Same pattern as the architecture check, with another 20-unit child.
			BBTDebugUIUtils.verifyVersions(launcher, progress.newChild(20));
		} catch (OperationCanceledException e) {
            requestMonitor.cancel();
            fLaunch.cleanup();
        } catch (CoreException e) {
            fLaunch.cleanup();
            requestMonitor.setStatus(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", -1, e.getLocalizedMessage(), e));
        } finally {
            requestMonitor.done();
        }
	}
	
	@ReflectionSequence.Execute
    public void stepPrepareAndDownloadBinariesRemote(RequestMonitor requestMonitor) {
		// In attach, profile-attach or serial mode nothing is prepared or downloaded.
		if (fAttach || fProfileAttach || fSerial) {
        	requestMonitor.done();
        } else {
            try {
            	launcher.launch(progress.newChild(70));
            } catch (OperationCanceledException e) {
                requestMonitor.cancel();
                fLaunch.cleanup();
            } catch (CoreException e) {
            	fLaunch.cleanup();
                requestMonitor.setStatus(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", -1, "Cannot prepare and download the binary", e));
                // The return still runs the finally block, so done is called after the status is
                // set.
                return;
            } finally {
                requestMonitor.done();
            }
        }
    }
	
	/**
     * Releases the application on the target and notifies the delegates
     * of the post-release stage.
     * @param requestMonitor
     */
    @ReflectionSequence.Execute
    public void stepReleaseApplicationOnTarget(RequestMonitor requestMonitor) {
        // Mirrors the download step's condition: releasing happens only when this launch
        // downloaded the binaries.
        if (!fAttach && !fProfileAttach && !fSerial) {
        	try {
            	BBTLaunchUtils.releaseApplicationOnTarget(fLaunch);
            	// Delegates are told of POST_RELEASE using one tick of the outer progress monitor.
            	QDELaunchUtils.notifyDelegates(fConfiguration, fLaunch, QDELaunchStage.POST_RELEASE, fToolDelegates, new SubProgressMonitor(fProgressMonitor, 1));
            } catch (CoreException e) {
            	fLaunch.cleanup();
                requestMonitor.setStatus(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", -1, "Failed to release application on target", e));
            } finally {
                requestMonitor.done();
            }
        } else {
            // Nothing to release when attaching or debugging over serial.
            requestMonitor.done();
        }
    }
    
    @ReflectionSequence.Execute
    public void stepSetSIGTERMDefault(RequestMonitor requestMonitor) {
		if (!fAttach && !fProfileAttach && !fSerial) {
			// Sends a GDB CLI command so SIGTERM neither stops nor prints. The DataRequestMonitor
			// has requestMonitor as its parent, so the step ends, and passes on any error, when
			// the command completes.
			fCommandControl.queueCommand(new CLICommand<MIInfo>(fCommandControl.getContext(), "handle SIGTERM nostop noprint"), new DataRequestMonitor<MIInfo>(getExecutor(), requestMonitor));
		} else {
			requestMonitor.done();
		}
	}
	
	@ReflectionSequence.Execute
    public void stepGetProcessIDRemoteAttach(final RequestMonitor requestMonitor) {
        // Only attach and profile-attach need a pid. Serial alone does not skip this step.
        if (!fAttach && !fProfileAttach) {
        	requestMonitor.done();
        } else {
        	try {
        		int pid = BBTLaunchUtils.getAttachPid(fConfiguration, fLaunch);
        		// A value of -1 means no pid is stored in the configuration.
        		if (pid == -1) {
        			// No process id configured, ask the user to pick one
        			new PromptForRemoteProcessJob("Prompt for remote process", new DataRequestMonitor<Integer>(getExecutor(), requestMonitor) {
        				@Override
        				protected void handleSuccess() {
        					int processID = getData();
        					// A prompt result of -1 also counts as failure. No cleanup is done on
        					// this path.
        					if (processID == -1) {
        						requestMonitor.setStatus(new Status(IStatus.ERROR, "com.alrarix.tools.ide.qde.debug.core", -1, "Can not get remote process id", null));
        					} else {
        						fLaunch.setTargetProcessId(processID);
        					}
        					// The step ends once the prompt has answered, so the chosen pid is set
        					// before the sequence moves on.
        					requestMonitor.done();
        				}
        			}).schedule();
        		} else {
        			fLaunch.setTargetProcessId(pid);
        			requestMonitor.done();
        		}
            } catch (CoreException e) {
            	fLaunch.cleanup();
                requestMonitor.setStatus(new Status(IStatus.ERROR, "com.alrarix.tools.ide.qde.debug.core", -1, "Failed to get remote process id", e));
                requestMonitor.done();
            }
        }
	}
}
