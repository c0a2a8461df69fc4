package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.utils.StringUtil;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class BBTLaunchConfigurationAttributes
{
    /**
     * Holds the location of the packaging directory as an <code>IPath</code>, relative to <code>IPath.ROOT</code>.
     * This may not exist, so it will default to something sane.
     */
    public static final String BAR_PACKAGING_FOLDER = "com.alrarix.tools.ide.bbt.debug.core.BARPackagingFolder";

    private BBTLaunchConfigurationAttributes() {
        //empty
    }

    /**
     * Returns true if, and only if, <code>config</code> has a BAR packing directory.
     *
     * @param config The launch configuration for which the BAR packaging should be queried.
     * @return true if, and only if, <code>config</code> has a BAR packing directory.
     */
    public static boolean hasBARPackagingPath(ILaunchConfiguration config) {
        boolean result = false;
        try {
            result = config.hasAttribute(BAR_PACKAGING_FOLDER);
        } catch (CoreException e) {
            BBTDebugCore.log(e.getStatus());
        }

        return result;
    }
    /**
     * Returns the BAR packaging folder for <code>config</code> as stored, without any processing.
     * <p>NOTE:</p>
     * <ul>
     * <li>This directory may not exist</li>
     * <li>This value may not be sane (i.e., it may not actually be related to the currently active build configuration)</li>
     * </ul>
     *
     * @param config The launch configuration for which the BAR packaging directory is being queried.
     * @return The BAR packaging folder.
     */
    public static String getRawBARPackagingPath(ILaunchConfiguration config) {
        // Returns "" both when the attribute is missing and when reading it fails.
        String result = "";
        try {
            result = config.getAttribute(BAR_PACKAGING_FOLDER, "");
        } catch (CoreException e) {
            BBTDebugCore.log(e.getStatus());
        }
        return result;
    }

    /**
     * Returns the BAR packaging folder for the combination of <code>config</code> and <code>cconfig</code>.  If no
     * folder is stored in <code>config</code>, the default folder for <code>cconfig</code> is returned instead.
     * <p>NOTE:</p>
     * <ul>
     * <li>This directory may not exist</li>
     * </ul>
     *
     * @param config The launch configuration for which the BAR packaging is being queried.
     * @param cconfig The configuration description used to determine sane default values where applicable.
     * @return The BAR packaging folder.
     */
    public static IPath getBARPackagingPath(ILaunchConfiguration config, ICConfigurationDescription cconfig) {
        String path = getRawBARPackagingPath(config);
        IPath result;

        // Blank or missing values use the default; any other value is taken relative to the
        // project, e.g. "out" becomes /proj/out.
        if (StringUtil.isBlank(path)) {
            result = getDefaultBARPackagingPath(cconfig);
        } else {
            result = cconfig.getProjectDescription().getProject().getFullPath().append(path);
        }

        return result;
    }

    /**
     * Gets a default BAR packaging path for the project and configuration, based on build style.
     * <p>NOTE: The returned path is not necessarily sane; it may not be related to the configuration.</p>
     * @param cconfig The configuration for which the BAR packaging path is to be determined.
     * @return The resulting BAR packaging path.
     */
    public static IPath getDefaultBARPackagingPath(ICConfigurationDescription cconfig) {
        // Workspace-relative path, such as /proj, not a location on the file system.
        IPath base = cconfig.getProjectDescription().getProject().getFullPath();
        IPath result = base;

        IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cconfig);

        // Managed builds use a folder named after the configuration, e.g. /proj/Debug.
        if (config != null && BuildStyle.MANAGED.matches(config)) {
            result = result.append(new Path(config.getName()));
        } else {
            BlackBerryTabletXML bbtXML = BBTLaunchUtils.getBlackBerryTabletXML(cconfig.getProjectDescription().getProject());
            // When the XML, its configuration child or the entry point is missing, the result
            // stays at the project root.
            IBBTConfiguration bbtConfig = bbtXML == null ? null : bbtXML.getConfiguration().getChild(cconfig.getName());
            BBTAsset entryPoint = bbtConfig == null ? null : bbtConfig.getEntryPoint();

            if (entryPoint != null) {
                IPath progPath = entryPoint.getLocalOSPath(bbtConfig);
                IPath resolvedBase = cconfig.getProjectDescription().getProject().getLocation();

                // An entry point outside the project's location is ignored, and the project root
                // is kept.
                if (progPath != null && resolvedBase.isPrefixOf(progPath)) {
                    progPath = progPath.makeRelativeTo(resolvedBase);

                    // Keeps the parent folder of the entry point: bin/app gives /proj/bin, and a
                    // bare app keeps /proj.
                    if (progPath.segmentCount() > 1) {
                        result = result.append(progPath.removeLastSegments(1));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Removes the BAR packaging path.
     * @param config The configuration whose BAR packaging path should be removed.
     */
    public static void removeBARPackagingPath(ILaunchConfigurationWorkingCopy config) {
        config.removeAttribute(BAR_PACKAGING_FOLDER);
    }

    /**
     * Sets the BAR packaging path for the launch configuration.
     * 
     * @param config The configuration for which the path is being set.
     * @param path The path to set.
     */
    public static void setBARPackagingPath(ILaunchConfigurationWorkingCopy config, String path) {
        // The value goes through StringUtil.safeBlank before it is stored.
        config.setAttribute(BAR_PACKAGING_FOLDER, StringUtil.safeBlank(path));
    }

    /**
     * Determines if a BlackBerry Tablet XML with a file is valid for <code>config</code>.
     * @param config The configuration being examined.
     * @return <code>true</code> if, and only if, a BlackBerry Tablet XML with a file is visible to <code>config</code>.
     */
    public static boolean hasBlackBerryTabletXMLFile(ILaunchConfiguration config) {
        boolean result = false;
        String projectName = null;

        try {
            // A read failure is logged and treated like a missing project, which gives false.
            projectName = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
        } catch (CoreException e) {
            BBTDebugCore.log(e.getStatus());
        }

        if (!StringUtil.isBlank(projectName)) {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
            IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project);

            if (sdk != null) {
                BlackBerryTabletXML bbtXML = sdk.getBlackBerryTabletXML(project);
                // Requires the XML to have a file, and that file must exist on disk.
                result = bbtXML != null && bbtXML.getFile() != null && bbtXML.getFile().exists();
            }
        }

        return result;
    }
}
