/*
 * Decides whether a launch may go ahead for profiling by combining the launch mode, the project's
 * build variant and the SDK flavor. getBuildType reads the variant from the project-scoped CDT
 * preferences for the configuration's build config id. validateLaunch applies its checks in a
 * fixed order: debug mode is refused, flavors ordered before R10 are refused, run mode with a
 * DEBUG build passes silently, and any other case asks the user. Every dialog is shown modally
 * through syncExec on the display chosen by findDisplay, so the caller blocks until it is closed.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchInformation;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

class LaunchValidator {
    /**
     * OTHER covers a missing build config attribute, a missing variant node, an unrecognised value
     * and a failed preference read.
     */
    enum BuildType {
        RELEASE, DEBUG, QNX_PROFILE, OTHER
    }

    /**
     * Read from Messages once at class initialisation and appended to the debug-launch warning.
     */
    private static String FIX_PHRASE = Messages.LaunchValidator_Please_fix_configuration;

    /**
     * For build config id "cfg1" the variant is read from "environment/project/cfg1/VARIANTLIST"
     * under the "org.eclipse.cdt.core" node, and its "value" key maps as "g" to DEBUG, "r" to
     * RELEASE and "p" to QNX_PROFILE.
     */
    static BuildType getBuildType(ILaunchConfigurationWorkingCopy config, QDELaunchInformation info) {
        try {
            IProject proj = info.getProject();
            Map attrs = config.getAttributes();
            // A configuration with no build config id attribute gives OTHER.
            final Object build_config_attr = attrs.get("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR"); //$NON-NLS-1$
            if (build_config_attr == null) {
                return BuildType.OTHER;
            }
            final String build_config_id = build_config_attr.toString();

            final String path = new StringBuilder().append("environment/project/") //$NON-NLS-1$
                    .append(build_config_id).append("/VARIANTLIST").toString(); //$NON-NLS-1$

            ProjectScope scp = new ProjectScope(proj);
            Preferences prefs = scp.getNode("org.eclipse.cdt.core"); //$NON-NLS-1$
            // Checked first because Preferences.node creates a missing node, which would write an
            // empty node into the project's preferences.
            if (prefs.nodeExists(path)) {
                prefs = prefs.node(path);
                // A missing key yields "", which matches none of the letters below and falls
                // through to OTHER.
                String s = prefs.get("value", ""); //$NON-NLS-1$ //$NON-NLS-2$
                if (s.equals("g")) { //$NON-NLS-1$
                    return BuildType.DEBUG;
                }
                if (s.equals("r")) { //$NON-NLS-1$
                    return BuildType.RELEASE;
                }
                if (s.equals("p")) { //$NON-NLS-1$
                    return BuildType.QNX_PROFILE;
                }
            }
        } catch (CoreException e) {
        } catch (BackingStoreException e) {
        }
        // Also the result when either preference exception is caught above.
        return BuildType.OTHER;
    }

    /**
     * Flavor of the SDK tied to the launch's project, compared against R10 in validateLaunch.
     */
    public static SDKInfo.Flavor getTargetVersionFlavor(QDELaunchInformation info) {
        SDKInfo sdk_info = SDKInfo.get(info.getProject());
        return sdk_info.getFlavor();
    }

    /**
     * Prefers the active workbench window's display, then the current thread's display, then
     * Display.getDefault().
     */
    private static Display findDisplay() {
        Display display = null;
        IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (activeWorkbenchWindow != null) {
            Shell shell = activeWorkbenchWindow.getShell();
            if (shell != null) {
                display = shell.getDisplay();
            }
        }
        if (display == null) {
            display = Display.getCurrent();
        }
        if (display == null) {
            display = Display.getDefault();
        }
        return display;
    }

    public static boolean validateLaunch(ILaunch launch, ILaunchConfigurationWorkingCopy config,
            QDELaunchInformation info) {
        final String launchMode = launch.getLaunchMode();
        final String targetPath = info.getFilePath().toString();
        final BuildType buildType = getBuildType(config, info);

        Log.getLogger().fine(
                new StringBuilder().append("launchMode: ").append(launchMode).append(" buildType: ").append(buildType) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(" targetPath: ").append(targetPath).toString()); //$NON-NLS-1$

        // A debug launch is always refused; it returns false even when no display is found and no
        // warning is shown.
        if ("debug".equals(launchMode)) { //$NON-NLS-1$

            Display display = findDisplay();
            if (display != null) {
                // syncExec blocks the launching thread until the dialog is closed.
                display.syncExec(new Runnable() {

                    @Override
                    public void run() {
                        MessageDialog dlg = new MessageDialog(display.getActiveShell(),
                                Messages.LaunchValidator_CSProf_warning, null, new StringBuilder()
                                        .append(Messages.LaunchValidator_CSProf_not_supported_for_debug_launch)
                                        .append("\n").append(FIX_PHRASE).toString(), MessageDialog.WARNING, //$NON-NLS-1$
                                new String[] { Messages.LaunchValidator_OK }, 0);
                        dlg.open();

                    }
                });
            }
            return false;
        }

        SDKInfo.Flavor sdk_flavor = getTargetVersionFlavor(info);
        Log.getLogger().fine(new StringBuilder().append("sdk_flavor: ").append(sdk_flavor).toString()); //$NON-NLS-1$

        // Enum compareTo follows declaration order, so any flavor declared before R10 is refused
        // with an error dialog.
        if (sdk_flavor.compareTo(SDKInfo.Flavor.R10) < 0) {

            Display display = findDisplay();
            if (display != null) {
                display.syncExec(new Runnable() {

                    @Override
                    public void run() {
                        MessageDialog dlg = new MessageDialog(display.getActiveShell(),
                                Messages.LaunchValidator_CSProf_error, null,
                                Messages.LaunchValidator_Suported_only_in_SDK_version, MessageDialog.ERROR,
                                new String[] { Messages.LaunchValidator_OK }, 0);
                        dlg.open();

                    }
                });
            }
            return false;
        }

        // Only this pairing passes without a prompt; for example, run mode with a RELEASE variant
        // falls through to the question below.
        if ("run".equals(launchMode) && buildType == BuildType.DEBUG) { //$NON-NLS-1$
            return true;
        }

        // A single-element array lets the anonymous Runnable hand back its answer; it starts true,
        // so with no display the launch proceeds.
        final boolean[] ret_hlp = new boolean[] { true };
        Display display = findDisplay();
        if (display != null) {
            display.syncExec(new Runnable() {

                @Override
                public void run() {
                    // The buttons are No at index 0 and Yes at index 1, with No as the default
                    // button, so only pressing Yes makes the result true.
                    MessageDialog dlg = new MessageDialog(display.getActiveShell(),
                            Messages.LaunchValidator_CSProf_warning, null, Messages.LaunchValidator_Recomende_config,
                            MessageDialog.WARNING, new String[] { Messages.LaunchValidator_No,
                                    Messages.LaunchValidator_Yes }, 0);
                    ret_hlp[0] = dlg.open() == 1;
                }
            });

        }
        return ret_hlp[0];
    }
}
