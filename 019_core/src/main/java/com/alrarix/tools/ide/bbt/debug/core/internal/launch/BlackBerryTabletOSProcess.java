package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.fsys.core.FsysFileResourceLight;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.utils.target.IQNXTargetProcessInfo;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * Process representing a BlackBerry Tablet OS application
 *
 */
public class BlackBerryTabletOSProcess extends Process implements IQNXTargetProcessInfo, IProcess 
{
            
    /**
     * The length in milliseconds between checks to see if an application
     * is still running
     */
    private static final int IS_APP_RUNNING_FREQUENCY = 10000;
    
    /**
     * The launch which created this process
     */
    private ILaunch launch;
    
    /**
     * The target device the process is running on
     */
    private ITarget target;
    
    /**
     * The full package name of the .bar containing this process
     */
    private String fullPackageName;
    
    /**
     * The application's name
     */
    private String applicationName;
   
    /**
     * Maps attribute keys to their respective value
     */
    private Map<String, String> attributes = new HashMap<String, String>();
       
    /**
     * Handle to the SDK containing the library used to interact with the
     * device. 
     */
    private IBlackBerryTabletSDKDescriptor sdk;
    
    /**
     * The process id returned from the target.
     */
    private int pid;
    
    /**
     * Value indicating if the process is still running.
     */
    private boolean isAppRunning;
    
    /**
     * Constructs a process for the given application running on the given
     * target.
     * 
     * @param launch launch this sub-process belongs to
     * @param sdk a handle to the SDK used to interact with the device
     * @param target the target the application is running on
     * @param barPath the path of the .bar containing the application
     * @param applicationName name of the application
     * @param pid the process id of the application
     * @param scheduleAppPollingJob if true a background job polls the target
     * and marks this process as terminated once the application stops running
     */
    public BlackBerryTabletOSProcess(ILaunch launch,
                              IBlackBerryTabletSDKDescriptor sdk,
                              ITarget target,
                              IPath barPath,
                              String applicationName,
                              int pid,
                              boolean scheduleAppPollingJob) {
        this.launch = launch;      
        this.target = target;                
        this.applicationName = applicationName;  
        // Starts as running so canTerminate and waitFor treat a newly created process as live
        // until a terminate or the polling job says otherwise.
        isAppRunning = true;          
        this.sdk = sdk;  
        this.pid = pid;
        // The package name must be resolved before the polling job starts, since the job passes
        // fullPackageName to the deployer on every check.
        setPackageName(barPath);
        // Without the polling job the process is only marked terminated through terminate or
        // destroy, so waitFor would otherwise keep sleeping.
        if(scheduleAppPollingJob) {
            Job isAppRunningJob = new IsAppRunningJob();
            isAppRunningJob.schedule();
        }
    }      
    
    /**
     * Sets the package name for this application
     * 
     * @param barPath .bar containing this application. Must be non-null.
     */
    private void setPackageName(IPath barPath) {
        fullPackageName = sdk.getBarPackager().getPackageFullName(barPath.toFile());                      
    }
    
    /**
     * Returns whether this process supports termination - can be terminated
     * if the application is still running.
     * 
     * @return whether this process supports termination
     */
    @Override
    public boolean canTerminate() {
        return !isTerminated();          
    }
    
    /**
     * Indicates if the application is no longer running.
     * 
     * @return true if the application has terminated, false otherwise.
     */
    @Override
    public boolean isTerminated() {
        return !isAppRunning();
    }

    /**
     * Stops the application running on the target device. 
     * 
     * @throws DebugException if termination failed
     */
    @Override
    public void terminate() throws DebugException {        
        BarDeployerTool deployer = sdk.getBarDeployer();        
        try {
            deployer.terminateApp(fullPackageName, target);
        } catch (CoreException e) {
            throw new DebugException(e.getStatus());
        }
        // Only reached when terminateApp did not throw, so a failed termination leaves the process
        // marked as running.
        setIsAppRunning(false);    
    }

    /**
     * Returns the given attribute.
     * 
     * @param key the key for the given attribute
     * @return the value of the given attribute, or null 
     * if there is no value for the given key.
     */
    @Override
    public String getAttribute(String key) {
        // Returns null for keys never set.
        return (String)attributes.get(key);
    }
    
    /**
     * Returns the label of this process
     * 
     * @return A label of the format like the following:
     * mobile_maps on hostname pid 0
     */
    @Override
    public String getLabel() {
        // For example, application "mobile_maps" with pid 0 gives "mobile_maps on hostname pid 0".
        return applicationName + " on " + target.getHostname() + " pid " + String.valueOf(pid);
    }
    
    /**
     * Returns the launch this process is associated with
     * 
     * @return the launch this process is associated with
     */
    @Override
    public ILaunch getLaunch() {
        return launch;
    }
    
    /**
     * Sets the value of the given attribute.
     * 
     * @param key the key for the given attribute
     * @param value the value of the given attribute
     */
    @Override
    public void setAttribute(String key, String value) {
         attributes.put(key, value);
    }
   
    /**
     * Update the flag which indicates if the process is
     * still running
     * 
     * @param isAppRunning pass in true if the process is 
     * still running, false otherwise
     */
    protected synchronized void setIsAppRunning(boolean isAppRunning) {
        
        // A terminate event is fired only on a change from running to stopped, so a second call
        // from terminate and the polling job does not fire it twice.
        if(this.isAppRunning != isAppRunning) {
            DebugPlugin manager = DebugPlugin.getDefault();
            // Going back to running fires no event; DebugPlugin may be null when the platform is
            // shutting down, in which case the flag is still updated.
            if(manager != null && isAppRunning == false) {
                DebugEvent event = new DebugEvent(this, DebugEvent.TERMINATE);                                        
                manager.fireDebugEventSet(new DebugEvent[]{event});
            }
        }
        this.isAppRunning = isAppRunning;
    }

    /**
     * Indicates if the process is still currently still running
     * 
     * @return true if the process is still running, false otherwise
     */
    private synchronized boolean isAppRunning() {
        return isAppRunning;
    }
    
    /**
     * Checks to see if the application is still running. If it has terminated
     * the status of this process will be updated and a terminate event will be
     * fired.
     */
    private class IsAppRunningJob extends Job {

        public IsAppRunningJob() {
            super("Is app running job.");
            setSystem(true);
        }
        
        @Override
        protected IStatus run(IProgressMonitor monitor) {            
            try {               
                 BarDeployerTool deployer = sdk.getBarDeployer();                                
                 // Polls every IS_APP_RUNNING_FREQUENCY ms, 10000 giving one check every 10
                 // seconds, until the deployer reports the application has stopped.
                 while(deployer.isAppRunning(fullPackageName, target)) {
                     try {
                         // An interrupt only cuts the current wait short; the loop ends only when
                         // the application stops or the deployer throws.
                         Thread.sleep(IS_APP_RUNNING_FREQUENCY);
                     }
                     catch(InterruptedException e) {
                         // Fall through and check again whether the
                         // application is still running
                     }
                 }                                  
             }
             catch (CoreException e) {
             }
             // Reached on both normal exit and deployer failure, so the process is always marked
             // terminated once the job finishes.
             setIsAppRunning(false);
             return Status.OK_STATUS;
        }
        
    }
    
    /**
     * Returns the target service launch if the process was launched
     * using one otherwise returns null.
     * 
     * @return the target service launch if one was used to launch this
     * application, returns null otherwise.
     */
    @Override
    public TargetServiceLaunch getTargetLaunch() {
        if (launch instanceof IQDELaunch) {
            try {
                return(((IQDELaunch)launch).getLaunchService());
            }
            catch (CoreException e) {}
        }
        return null;
    }


    /**
     * Returns the output stream for the process.
     * 
     * @return the output stream.
     */
    @Override
    public OutputStream getOutputStream() {
        // Each call returns a fresh in-memory stream, so anything written never reaches the
        // application.
        return new java.io.ByteArrayOutputStream();
    }

    /**
     * Returns the input stream for the process, reading the process log
     * file on the target if there is one.
     * 
     * @return the input stream.
     */
    @Override
    public InputStream getInputStream() {
        if (launch instanceof IQDELaunch) {
            try {
                String s = BBTLaunchUtils.getProcessLog((IQDELaunch)launch);
                // An empty log path means there is no log to read, and an empty stream is
                // returned.
                if (s.length() > 0) {
                    // Reading the log uses the target name from the launch service connection, not
                    // the ITarget hostname.
                    String target = getTargetLaunch().getQConnSocket().getTargetName();
                    FsysFileResourceLight res = new FsysFileResourceLight(target, s);
                    if (res != null) {
                        return(new BBTOSProcessInputStream(res));
                    }
                }
            } catch (CoreException ex) {
                BBTDebugCore.log(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Can't get process log file " + ex.getStatus().getMessage()));                
            } catch (IOException ex) {
                BBTDebugCore.log(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Can't get process log file " + ex.getMessage()));
            }
        }
        // Fallback for non-QDE launches, a missing log, or a logged failure: a stream that is
        // immediately at end.
        return(new ByteArrayInputStream(new byte[0]));
    }
        

    /**
     * Returns the error stream for the process.
     * 
     * @return the error stream.
     */
    @Override
    public InputStream getErrorStream() {
        // The error stream is always empty; every read returns -1.
        return(new InputStream() {
            @Override
            public int read() {
                return(-1);
            }});
    }

    /**
     * Blocks waiting for the process to exit and
     * returns the exit value of the process.
     * 
     * @return
     *     The exit value of the process.
     * 
     * @throws InterruptedException
     *     if the calling thread is interrupted before or while
     *     waiting for the process to exit.
     */
    @Override
    public int waitFor() throws InterruptedException {
        
        // Checks the running flag once a second; it only ends once setIsAppRunning(false) is
        // called by terminate or the polling job.
        while (isAppRunning()) {
            Thread.sleep(1000);
        }
        
        return(exitValue());
    }

    /**
     * Returns the exit value of this process.
     * 
     * @return the exit value of this process, or -1 if it could not be
     * retrieved.
     * 
     * @throws IllegalThreadStateException
     *     thrown if this process has not yet terminated.
     */
    @Override
    public int exitValue() {
        
        int ret = -1;
        // Throws while running, matching the Process contract, instead of asking the device for an
        // exit code.
        if (isAppRunning()) {
            throw new IllegalThreadStateException("Process has not exited yet");
        }
        
        try {
            BarDeployerTool deployer = sdk.getBarDeployer();                                
            // Stays -1 when the deployer fails; the failure is logged, not thrown.
            ret = deployer.getExitCode(fullPackageName, target);
        } catch( CoreException  ex) {
            BBTDebugCore.log(ex.getStatus());
        }
        
        return(ret);
    }

    /**
     * Destroys this process.
     */
    @Override
    public void destroy() {
        try {
            // Errors from terminate are discarded, so destroy never throws, and a failed terminate
            // leaves the process running.
            terminate();
        } catch (DebugException ex) {
        }
    }
    
    /**
     * Returns the process id given when this process was created.
     * 
     * @return the process id
     */
    @Override
    public int getPid() {
        return pid;
    }
    
    /**
     * Returns the connection to the target
     * 
     * @return the connection to the target
     */
    @Override
    public QConnSocket getQConnSocket() {
        // Assumes getTargetLaunch is not null, which holds only for launches that are IQDELaunch
        // with a launch service.
        return getTargetLaunch().getQConnSocket();
    }

    /**
     * Unused method stubs
     * 
     */
    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }
    @Override
    public IStreamsProxy getStreamsProxy() {
        return null;
    }

    /**
     * Returns the exit value of this process.
     */
    @Override
    public int getExitValue() throws DebugException {
        // Shares exitValue, so calling it while running throws IllegalThreadStateException instead
        // of DebugException.
        return exitValue();
    }
    
}
