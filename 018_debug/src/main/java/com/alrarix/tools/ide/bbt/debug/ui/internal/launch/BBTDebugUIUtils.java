/*
 * Pre-launch checks and dialogs for BBT launches. Each prompt runs on the workbench display
 * through syncExec or asyncExec, and its outcome comes back through one-element arrays.
 * verifyVersions and verifyArchitecture ask the BBTLauncher to check the device, then warn, offer
 * a matching SDK through findSuitableSDK, or abort by throwing OperationCanceledException.
 * checkConnectionStatus resolves the launch's target. When none resolves, it asks the user to pick
 * one with selectTargets, saves the choice into the launch configuration and connects.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.bbt.debug.core.LaunchTracing;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLauncher;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.bbt.target.ui.internal.actions.NewBBTTargetAction;
import com.alrarix.tools.ide.core.IInstallDataLocator;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.core.QnxConfig;
import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.ui.AbstractTargetConfigurationBlock;
import com.alrarix.tools.ide.ui.ConfigurationChangedRestartDialog;
import com.alrarix.tools.utils.ExtendedVersion;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.launch.internal.ui.LaunchUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Static helpers only; the class holds no state between calls.
 */
public class BBTDebugUIUtils {
/**
 * Performs runtime pre-launch checks on a launcher and will open dialogs to appropriately handle any issues found.
 * 
 * @param launcher
 *            The launcher to be used, cannot be <code>null</code>
 * @param monitor
 *            progress monitor or <code>null</code>
 * @throws CoreException
 *             if the launch attempt should be aborted
 * @throws OperationCanceledException
 *             if the launch attempt was canceled
 */
public static void verifyVersions(final BBTLauncher launcher,
        IProgressMonitor monitor) throws CoreException,
        OperationCanceledException {
	// The launcher does the comparison; this method only decides how to react to the status it
	// returns.
	IStatus result = launcher.verifyVersions(monitor);
	// Only a non-OK status below ERROR severity leads to the prompt; OK and ERROR statuses go
	// straight to the final trace without throwing.
	if (!result.isOK() && result.getSeverity() != IStatus.ERROR) {
	    LaunchTracing.trace("BBTDebugUIUtils.verifyVersions started");

	    // Without a display no prompt is shown and the launch continues.
	    final Display display = PlatformUI.getWorkbench().getDisplay();
	    if (display != null) {
		// One-element arrays let the anonymous Runnable hand the cancel decision and toggle state
		// back; syncExec blocks until run finishes, so both are set before they are read below.
		final IStatus h_result = result;
		final boolean[] cancel = new boolean[1];
		final boolean[] toggleState = new boolean[1];
		final IPreferenceStore preferences;

		// The dialog also writes its toggle under the key ignoreTargetMismatch to this store,
		// alongside the setVerifyVersions call made after the dialog.
		preferences = new ScopedPreferenceStore(InstanceScope.INSTANCE,
			"com.alrarix.tools.ide.bbt.core");

		display.syncExec(new Runnable() {
		    public void run() {
			// open the target mismatch dialog
			String buttonLabels[] = { "Cancel Launch", "Find matching SDK...",
				"Continue" };
			// The toggle starts checked when version checking is already off, and button index 0,
			// Cancel Launch, is the default.
			MessageDialogWithToggle dlg = new MessageDialogWithToggle(
				display.getActiveShell(), "SDK and Device Mismatch",
				null, h_result.getMessage(),
				MessageDialog.QUESTION, buttonLabels, 0,
				"Don't warn me of device and SDK mismatch problems again",
				!BBTTargetPreferences.isVerifyVersions());
			dlg.setPrefKey("ignoreTargetMismatch");
			dlg.setPrefStore(preferences);
			dlg.open();

			// determine the user selection
			switch (dlg.getReturnCode()) {
			case 256: // cancel
			    cancel[0] = true;
			    break;
			case 257: // change sdk
			    // Picking an SDK still cancels this launch, because the message shown tells the
			    // user to rebuild with the new SDK before launching.
			    BBTDebugUIUtils.findSuitableSDK(display.getActiveShell(),
				    launcher.getDeviceVersion(), launcher
					    .getProject());
			    cancel[0] = true;
			    break;
			default:
			    break;
			}

			// Read after open returns, so it reflects the box as the user left it, whichever
			// button was pressed.
			toggleState[0] = dlg.getToggleState();
		    }

		});

		// A checked box turns version checking off; an unchecked box turns it back on.
		BBTTargetPreferences.setVerifyVersions(!toggleState[0]);

		// The delegate's launch job catches this and ends the launch as cancelled.
		if (cancel[0])
		    throw new OperationCanceledException();
	    }
	}
	// Reached on every path except an abort, including an OK status that never passed the started
	// trace.
	LaunchTracing.trace("BBTDebugUIUtils.verifyVersions finished");
    }

/**
 * Asks the user to replace an inaccessible target; returns true when the launch should be
 * cancelled, false when a target was chosen and its name placed in targetsSelected.
 */
public static Boolean selectTargets(final String missingTarget, List<String> targetsSelected) {
        boolean cancel = true;

        // Cleared first so a cancelled call leaves the list empty rather than holding names from a
        // previous call.
        targetsSelected.clear();
        
        // The anonymous subclass supplies the action that lets the user create a new BBT target
        // from inside the block.
        final AbstractTargetConfigurationBlock block= new AbstractTargetConfigurationBlock() {
            protected Action createNewTargetAction(Shell shell) {
                return new NewBBTTargetAction(shell,"Add New Target...");
            }
        };
        final String targetName = missingTarget;
        // Carries the dialog's return code out of the Runnable so it can be checked after syncExec
        // returns.
        final int[] dlgReturnCode = new int[1];
        LaunchUIPlugin.getShell().getDisplay().syncExec(new Runnable() {
            // The local subclass exists to reach the protected getButton, so the selection
            // listener can switch the OK button.
            class TitleAreaDialog2 extends TitleAreaDialog {
                public TitleAreaDialog2(Shell parentShell) {
                    super(parentShell);
                }
                    
                public void enableOKButton(boolean enable) {
                Button okButton = this.getButton(OK);
                // getButton returns null until the button bar exists, so a call made before create
                // does nothing.
                if(okButton != null) {
                    okButton.setEnabled(enable);
                }
            }
            }            
            public void run() {           
                final TitleAreaDialog2 dlg= new TitleAreaDialog2(LaunchUIPlugin.getShell()) {
                    protected Control createDialogArea(Composite parent) {
                        setTitle("Select Targets");
                        // The message names the inaccessible target passed in as missingTarget.
                        setMessage(MessageFormat.format("The target {0} is not accessible. Please select new target:",targetName));
                        // The block's controls go in a child composite that fills the area the
                        // superclass created.
                        Composite composite= new Composite((Composite)super.createDialogArea(parent), SWT.NONE);
                        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
                        composite.setLayout(new GridLayout());
                        block.fillComposite(composite);
                        return composite;
                    }
                };

                // OK stays enabled exactly while the block has at least one target selected.
                block.addListener(new Listener() {                    
                    public void handleEvent(Event event) {
                        if ( block.getSelectedTargets().isEmpty() ) {
                            dlg.enableOKButton(false);
                        }
                        else {
                            dlg.enableOKButton(true);
                        }
                    }    
                    
                });
                
                // create builds the buttons first, so OK can be disabled before open shows the
                // dialog with nothing selected.
                dlg.create();   
                dlg.enableOKButton(false);
                dlgReturnCode[0] = dlg.open();
            }
        });
        
                
        // The block keeps its selection after the dialog closes, so it is read here; the return
        // code check rejects a selection left behind when the user cancels.
        List<ITargetElement> result = block.getSelectedTargets();
        if (!result.isEmpty() && dlgReturnCode[0] == IDialogConstants.OK_ID) {
            cancel = false;
            // The break keeps only the first selected target, so targetsSelected holds at most one
            // name.
            for ( ITargetElement te : result ) {
                targetsSelected.add(te.getName());
                break;
            }
        }
        return cancel;
    }

    private static void findSuitableSDK(Shell shell, ExtendedVersion version,
	    IProject project) {
	// Looks up an installation matching the device version; when none is found the method returns
	// without telling the user.
	QnxConfig.InstallData installData = IInstallDataLocator.IRegistry.INSTANCE
	        .locateInstallData(version);
	if (installData != null) {
	    // When isDefaultInstall is true for the project, the project's install setting changes;
	    // otherwise null is passed and the global setting changes, and the message names which.
	    boolean useProject = QNXIdePlugin.isDefaultInstall(project);

	    // The boolean from setCurrentInstall decides whether the restart prompt is offered.
	    boolean restart = QNXIdePlugin.setCurrentInstall(
		    useProject ? project : null, installData);

	    String preferenceTypeDisplayString;
	    if (useProject)
		preferenceTypeDisplayString = "project";
	    else
		preferenceTypeDisplayString = "global";

	    MessageDialog
	            .openInformation(
	                    shell,
	                    "Located SDK",
	                    NLS
	                            .bind(
	                                    "A suitable SDK was located and your {0} preference has been modified to use this SDK. You'll need to rebuild your project using this SDK before launching.",
	                                    preferenceTypeDisplayString));
	    if (restart) {
		ConfigurationChangedRestartDialog dialog = new ConfigurationChangedRestartDialog(
		        shell);
		// The workbench restarts only if the user accepts the dialog.
		if (dialog.open() == Window.OK) {
		    PlatformUI.getWorkbench().restart();
		}
	    }
	}
    }

    /**
     * Performs runtime pre-launch checks on a launcher and will open dialogs to appropriately handle any issues found.
     * 
     * @param launcher
     *            The launcher to be used, cannot be <code>null</code>
     * @param monitor
     *            progress monitor or <code>null</code>
     * @throws CoreException
     *             if the launch attempt should be aborted
     * @throws OperationCanceledException
     *             if the launch attempt was canceled
     */
    public static void verifyArchitecture(final BBTLauncher launcher,
            IProgressMonitor monitor) throws CoreException,
            OperationCanceledException {
        // Unlike verifyVersions, any non-OK status aborts here, whatever its severity.
        IStatus result = launcher.verifyArchitecture(monitor);

        if (!result.isOK()) {
            final Display display = PlatformUI.getWorkbench().getDisplay();
            // With no display the failed check is not reported and the launch goes on.
            if (display == null)
                return;
            // asyncExec does not wait, so the exception below is thrown while the error dialog may
            // still be queued.
            display.asyncExec(new Runnable() {
                public void run() {
                    MessageDialog.openError(display.getActiveShell(),
                            "Launch Error", result.getMessage());
                }
            });
            throw new OperationCanceledException();
        }
    }
    
    /**
     * Ensures the launch has a resolvable target and connects to it; an upload mode of
     * package_only skips the whole check.
     */
    public static void checkConnectionStatus(final ILaunch launch) throws CoreException, OperationCanceledException {
        // A missing upload attribute yields null, which is not package_only, so the check runs.
        String uploadMode = launch.getLaunchConfiguration().getAttribute(
                "com.alrarix.tools.ide.bbt.debug.core.upload", (String)null);
        if(!"package_only".equals(uploadMode)) {
            ILaunchConfiguration config = launch.getLaunchConfiguration(); 
            BBTTargetDescriptor target = BBTLaunchUtils.getBBTTargetDescriptor(config);
            // A null descriptor means the configured target could not be resolved, so the user is
            // asked to choose another.
            if(target == null) {
                //need to figure out a new target
                                  
                String deviceName = config.getAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_NAME, ""); 
                List<String> targetsSelected = new ArrayList<String>(); 
                // True from selectTargets means the user cancelled or chose nothing.
                Boolean cancel = BBTDebugUIUtils.selectTargets(deviceName, targetsSelected); 
                if(cancel) {
                    throw new OperationCanceledException("Missing target, the operation is cancelled!");
                }
                if(targetsSelected.isEmpty() == false) {
                    String selectedTarget = targetsSelected.get(0);
                    // The chosen name is written to the stored configuration through a working
                    // copy, so the saved configuration names the new target.
                    ILaunchConfigurationWorkingCopy configWorkingCopy = config.getWorkingCopy();
                    configWorkingCopy.setAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_NAME, selectedTarget);
                    configWorkingCopy.doSave();
                    
                    // The connection is looked up by the same name the user picked.
                    ITargetConnection selectTargetConnection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(selectedTarget);
                    config = launch.getLaunchConfiguration();
                    // Only an IQDELaunch can take the new connection; any other launch type is
                    // cancelled.
                    if(launch instanceof IQDELaunch) {
                        ((IQDELaunch) launch).setTargetConnection(selectTargetConnection);
                        
                        // Resolved again once the connection is set; if it is still null the
                        // launch is cancelled.
                        target = BBTLaunchUtils.getBBTTargetDescriptor(config);
                        if(target != null) {
                            BBTLaunchUtils.connectToTarget((IQDELaunch) launch, target, new NullProgressMonitor());
                        } else {
                            throw new OperationCanceledException("Missing target, the operation is cancelled!");
                        }
                    } else {
                        throw new OperationCanceledException("Missing target, the operation is cancelled!");
                    }
                } else {
                    throw new OperationCanceledException("Missing target, the operation is cancelled!");
                }
            } else {
                // The configured target resolved, so it is connected directly; the launch is cast
                // to IQDELaunch here without a type check.
                BBTLaunchUtils.connectToTarget((IQDELaunch) launch, target, new NullProgressMonitor());
            }
        }
    }
}
