/*
 * Hooks a QML profiler into a QDE launch: at PRE_LAUNCH it runs the checks and rewrites the
 * program arguments to carry the debugger port argument, and at POST_LAUNCH it schedules a
 * background job. That job opens a declarative session to the target host and port, waits up to 10
 * seconds for the trace subscriber, and then opens a profiler editor through an extension point.
 * The invalidLaunch flag set at PRE_LAUNCH gates every later stage, so PRE_LAUNCH must run first
 * on the same instance. The session, connector and attachToProcessJob fields are written by the
 * job on its own thread.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchInformation;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager;
import com.brarovia.tad.tools.qml.javascript.debug.internal.QmlJsDebugPlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

public class ProfilerLaunchDelegate implements IQDELaunchToolDelegate {

  /**
   * Prefix of the debugger argument; PRE_LAUNCH appends the preference port, e.g. port 7000 gives
   * "-qmljsdebugger=port:7000".
   */
  private static final String CSPROFILING_ENABLE_CMD_ARG = "-qmljsdebugger=port:";
  /**
   * Added to the debugger argument only when the profileFromStart attribute is true.
   */
  private static final String BLOCKING_CONNECTION_POSTFIX = ",block";
  @SuppressWarnings("hiding")
  private DeclarativeSessionManager.DeclarativeSession session = null;
  /**
   * Created only after a successful attach, and handed to the editor extension once its subscriber
   * reports Connected.
   */
  private ProfilerDebugTraceConnector connector;
  /**
   * Reset at each PRE_LAUNCH and set when any check fails; while true, every stage call returns at
   * once.
   */
  private boolean invalidLaunch = false;

  /**
   * Returns true only when the attribute is present and holds Boolean true; a missing attribute
   * gives false.
   */
  private boolean isProfileFromStart(ILaunchConfigurationWorkingCopy config) throws CoreException {
    boolean ret = false;
    @SuppressWarnings("rawtypes")
    Map config_attrs = config.getAttributes();
    Object o = config_attrs.get("com.brarovia.tad.tools.qml.profiler.profileFromStart");
    if (o != null) {
      if ((Boolean) o == true) {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Called once per launch stage; the PRE_LAUNCH checks run in order (global enable flag,
   * LaunchValidator, port check) and stop at the first failure, which also suppresses POST_LAUNCH.
   */
  public void stageAction(QDELaunchStage stage, final ILaunch launch, final ILaunchConfigurationWorkingCopy config, final QDELaunchInformation info, IProgressMonitor progress) throws CoreException {
    Log.getLogger().fine("STAGE: " + stage);

    if (stage == QDELaunchStage.PRE_LAUNCH) {
      invalidLaunch = false;

      if (!Activator.CSPROFILER_ENABLE) {
        invalidLaunch = true;
        return;
      }
      if (!LaunchValidator.validateLaunch(launch, config, info)) {
        invalidLaunch = true;
        return;
      }
      if (!checkPort(stage, launch, config, info)) {
        invalidLaunch = true;
        return;
      }
    }

    // Stages after PRE_LAUNCH rely on the flag left by the last PRE_LAUNCH on this instance.
    if (invalidLaunch) {
      return;
    }

    switch (stage) {
      case PRE_LAUNCH: {
        Log.getLogger().fine("============= PRE_LAUNCH =================");

        boolean profile_from_start = isProfileFromStart(config);

        String cmd_line_arg_str = config.getAttribute("org.eclipse.cdt.launch.PROGRAM_ARGUMENTS", "");
        Log.getLogger().fine("cmdline: " + cmd_line_arg_str);

        // The same preference key is read again in POST_LAUNCH and in checkPort, so the argument
        // and the attach use one port.
        int port = QmlJsDebugPlugin.getCorePreferenceStore().getInt("com.brarovia.tad.tools.qml.javascript.debug.debug_port");

        //set debugger run cmdline arg
        String[] cmd_line_args = cmd_line_arg_str.split("\\s+");
        // Every whitespace-separated token with the prefix is removed from the original string, so
        // reruns don't stack arguments, e.g. "-a -qmljsdebugger=port:5000" becomes "-a " before
        // the new argument is appended.
        for (String arg : cmd_line_args) {
          if (arg.startsWith(CSPROFILING_ENABLE_CMD_ARG)) {
            //drop any existing debugger argument
            cmd_line_arg_str = cmd_line_arg_str.replace(arg, "");
          }
        }

        String csprof_arg = CSPROFILING_ENABLE_CMD_ARG + port;

        // With port 7000 and profile-from-start set, the argument becomes
        // "-qmljsdebugger=port:7000,block".
        if (profile_from_start) {
          csprof_arg += BLOCKING_CONNECTION_POSTFIX;
        }

        cmd_line_arg_str += " " + csprof_arg;
        Log.getLogger().fine("NEW cmdline: " + cmd_line_arg_str);
        // Written back into the working copy so the launch runs with the rewritten arguments.
        config.setAttribute("org.eclipse.cdt.launch.PROGRAM_ARGUMENTS", cmd_line_arg_str);
        break;
      }
      case POST_LAUNCH: {
        Log.getLogger().fine("============= POST_LAUNCH =================");

        // The host comes from the target descriptor in the config, and the port from the shared
        // preference.
        BBTTargetDescriptor targetDescriptor = BBTLaunchUtils.getBBTTargetDescriptor(config);
        final String target_hostname = targetDescriptor.getHostname();
        final int target_port = QmlJsDebugPlugin.getCorePreferenceStore().getInt("com.brarovia.tad.tools.qml.javascript.debug.debug_port");

        // Local job that captures the final launch, config, info, host and port; setUser(true)
        // makes it a user job.
        final class AttachToProcessJob extends Job {
          public AttachToProcessJob(final String name) {
            super(name);
            setUser(true);
          }

          @SuppressWarnings("synthetic-access")
          @Override
          protected IStatus run(final IProgressMonitor monitor) {
            Log.getLogger().fine("connecting to: " + target_hostname + ":" + target_port + " ... ");
            try {
              Log.getLogger().fine("attach:");
              // The 10000 work units match the polling loop below, which reports 100 units for
              // each 100 ms step.
              monitor.beginTask(String.format(Messages.ProfilerLaunchDelegate_connecting_to, target_hostname, Integer.valueOf(target_port)), 10000);

              session = null;
              try {
                // If the attach fails, session stays null, and the code below is skipped.
                session = attach(launch, target_hostname, target_port);
              }
              catch (IOException ex) {
                Log.getLogger().fine("attach error: " + ex);
                IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate_Attach_to_target_error, ex);
                StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
              }

              if (session != null) {
                connector = new ProfilerDebugTraceConnector(session);

                //wait up to 10 seconds for the subscriber to connect
                int i = 0;
                // i counts elapsed milliseconds, so the loop makes at most 100 sleeps of 100 ms
                // and stops early once Connected; cancelling returns CANCEL_STATUS, and the
                // finally block still calls done.
                while (i < 10000 && connector.getSubscriberStatus() != ProfilerDebugTraceConnector.SubscriberStatus.Connected) {
                  if (monitor.isCanceled()) {
                    return org.eclipse.core.runtime.Status.CANCEL_STATUS;
                  }
                  Thread.sleep(100);
                  monitor.worked(100);
                  i += 100;
                }
                // Checked again after the loop to tell a connection from a timeout.
                if (connector.getSubscriberStatus() == ProfilerDebugTraceConnector.SubscriberStatus.Connected) {
                  boolean profile_from_start = isProfileFromStart(config);
                  IProject project = info.getProject();
                  IProfilerEditorExtension extension = loadEditorExtension();
                  // loadEditorExtension throws CoreException, whose status becomes the job result,
                  // or IllegalStateException, which this method does not catch.
                  extension.createEditor(project.getName(), target_hostname, connector, getLaunchNumber(), profile_from_start);
                }
                else {
                  // On timeout a multi-status listing possible reasons is logged and shown, and
                  // the job still returns OK_STATUS.
                  MultiStatus status = new MultiStatus("com.brarovia.tad.tools.qml.profiler", 1, String.format(Messages.ProfilerLaunchDelegate_timeout, target_hostname, Integer.valueOf(target_port)),
                      null);
                  status.add(new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate_Possible_reasons));
                  status.add(new Status(IStatus.INFO, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate__reason_no_csprof_suport_compiled));
                  status.add(new Status(IStatus.INFO, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate_For_more_info_see));
                  StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
                }
              }
            }
            catch (final InterruptedException ex) {
              // Raised by Thread.sleep while polling; it is reported and the job ends with
              // OK_STATUS.
              IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate_Thread_error, ex);
              StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
            }
            catch (final CoreException e) {
              // CoreException from isProfileFromStart or the extension loader becomes the job's
              // result status.
              return e.getStatus();
            }
            finally {
              monitor.done();
            }

            return Status.OK_STATUS;
          }
        }
        // schedule returns at once, so the stage call does not wait for the attach.
        attachToProcessJob = new AttachToProcessJob(String.format(Messages.ProfilerLaunchDelegate_connecting_to, target_hostname, Integer.valueOf(target_port)));
        attachToProcessJob.schedule();
        break;
      }
      default:
        break;
    }

  }

  public boolean needsRuntime() {
    return false;
  }

  /**
   * Uses only the first contribution to the editor extension point; it must be an "editor" element
   * whose "class" attribute yields an IProfilerEditorExtension, otherwise IllegalStateException is
   * thrown.
   */
  private IProfilerEditorExtension loadEditorExtension() throws CoreException {
    final IExtensionRegistry registry = Platform.getExtensionRegistry();
    final IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.brarovia.tad.tools.qml.profiler.editor");
    if (elements.length == 0) {
      throw new IllegalStateException("No editor declaration is available");
    }

    final IConfigurationElement element = elements[0];
    if ("editor".equals(element.getName())) {
      return (IProfilerEditorExtension) element.createExecutableExtension("class");
    }
    throw new IllegalStateException("Missing editor element");
  }

  /**
   * Builds the host, port and launch_type map that the session manager uses to open the
   * connection; an IOException from it propagates to the job.
   */
  private DeclarativeSessionManager.DeclarativeSession attach(final ILaunch launch, final String host, final int port) throws IOException {
    Map<String, String> argmap = new HashMap<String, String>();
    argmap.put("host", host);
    argmap.put("port", String.valueOf(port));
    argmap.put("launch_type", "profiler");

    return DeclarativeSessionManager.createDeclarativeSession(argmap, false);
  }

  private final PortValidator portValidator = new PortValidator();

  /**
   * stageAction calls this only at PRE_LAUNCH; for any other stage it just mirrors the current
   * invalidLaunch flag.
   */
  private boolean checkPort(final QDELaunchStage stage, final ILaunch launch, final ILaunchConfigurationWorkingCopy config, final QDELaunchInformation info) throws CoreException {
    if (stage == QDELaunchStage.PRE_LAUNCH) {
      BBTTargetDescriptor targetDescriptor = BBTLaunchUtils.getBBTTargetDescriptor(config);
      final String target_hostname = targetDescriptor.getHostname();
      final int target_port = QmlJsDebugPlugin.getCorePreferenceStore().getInt("com.brarovia.tad.tools.qml.javascript.debug.debug_port");
      return portValidator.isValid(target_hostname, target_port);
    }
    return !invalidLaunch;
  }

  /** for debugging */
  @SuppressWarnings("unchecked")
  void dumpConfig(ILaunchConfigurationWorkingCopy config) {
    // Prints every config attribute to stdout; a CoreException from getAttributes is printed, not
    // rethrown.
    try {
      @SuppressWarnings("rawtypes")
      Map config_attrs = config.getAttributes();
      System.out.println("CONFIG: " + config_attrs + " type: " + config_attrs.getClass().getName());
      Iterator it = config_attrs.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry pairs = (Map.Entry) it.next();
        System.out.println(pairs.getKey() + " -> " + pairs.getValue());
      }
    }
    catch (CoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Static, so it is shared by every delegate instance.
   */
  private static int launchNo = 0;
  private Job attachToProcessJob;

  /**
   * Counts open editors whose input class name matches the profiler editor input, skipping inputs
   * that fail to load. With none open it restarts the counter, then returns the current value and
   * increments: a first launch gets 0, and the next launch gets 1 while that editor stays open.
   */
  private int getLaunchNumber() {
    int i = 0;
    IWorkbenchWindow[] workbenchWindows = PlatformUI.getWorkbench().getWorkbenchWindows();

    for (IWorkbenchWindow window : workbenchWindows) {
      IWorkbenchPage[] pages = window.getPages();
      for (IWorkbenchPage page : pages) {
        IEditorReference[] editorReferences = page.getEditorReferences();
        for (IEditorReference editor : editorReferences) {
          IEditorInput input;
          try {
            input = editor.getEditorInput();
            String className = input.getClass().getName();
            String qualifiedName = "com.brarovia.tad.tools.qml.profiler.ui.internal.editor.ProfilerEditorInput";
            if(className.equals(qualifiedName)){
              i++;
            }
          } catch (PartInitException e) {
          }

        }
      }
    }
    if(i == 0){
      launchNo = 0;
    }

    return launchNo++;
  }
}
