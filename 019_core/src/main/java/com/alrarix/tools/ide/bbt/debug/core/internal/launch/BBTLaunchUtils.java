/*
 * Static helpers for launching tablet native apps. They read the project's tablet descriptor XML
 * and its build configurations to work out debugger shared-library search paths and the
 * entry-point program path, and they fill launch-configuration defaults such as the source locator
 * and environment. They also work with the target device: connecting with credentials, finding a
 * process to attach to, releasing a launched process and locating its log. Most lookups turn a
 * project name into an IProject, pick a CDT build configuration by ID with a fallback to the
 * active one, then take the tablet configuration with the same name. The class keeps no fields of
 * its own.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.google.common.collect.ImmutableList;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor.IRegistry;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.internal.core.targets.credentials.ITargetCredentialsProviderRegistry;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetConfiguration;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetUtil;
import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionDelegate;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.utils.target.TargetServiceCntl;
import com.alrarix.tools.ide.utils.target.TargetServiceSysInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Suppresses access-restriction warnings caused by the imports from internal packages, such as the
 * target credentials registry and the target configuration classes.
 */
@SuppressWarnings("restriction")
public class BBTLaunchUtils {

    /**
     * Used as the plugin ID in every error Status this class builds, so failures are reported
     * against the debug core plugin.
     */
    public static String getPluginID() {
        return "com.alrarix.tools.ide.bbt.debug.core"; //$NON-NLS-1$
    }

    /**
     * Updates the solib path and the source lookup locator of the launch configuration.
     */
    public static void initializeDefaults(ILaunchConfigurationWorkingCopy config) {
        // Both steps only set attributes on the working copy; updateSolibPath also saves it when
        // it finds at least one library folder.
        updateSolibPath(config);
        initializeSourceLookupLocator(config);
    }

    public static void updateSolibPath(ILaunchConfigurationWorkingCopy config) {
        try {
            String project = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
            String configId = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, ""); //$NON-NLS-1$
            // With no project named there is nothing to resolve, so an existing solib path
            // attribute is left unchanged.
            if (project == null || project.length() == 0)
                return;
            IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
            // Falls back to the active build configuration when the ID is unknown; projConfig is
            // null only when the project has no CDT description.
            ICConfigurationDescription projConfig = getProjectConfigById(proj, configId);
            // The tablet configuration is matched by the build configuration's name. When no CDT
            // configuration exists, the raw ID string is used as that name instead.
            List<String> solibpaths = getSolibPaths(project, projConfig == null ? configId : projConfig.getName());
            // An empty result does not overwrite or clear a solib path that is already stored, and
            // it skips the save.
            if (!solibpaths.isEmpty()) {
                config.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_SOLIB_PATH, solibpaths);
                config.doSave();
            }
        } catch (CoreException e) {
        }
    }

    /**
     * Gets the solib paths based on the bbt xml shared library assets.
     * Removes duplicates
     */
    public static List<String> getSolibPaths(String project, String configName) {
        // Stays empty when the project name is empty, the tablet XML or named configuration is
        // missing, or no asset is a shared library.
        ArrayList<String> solibpaths = new ArrayList<>();
        if (project != null && project.length() != 0) {
            IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
            IBBTConfiguration config = getBBTConfigByName(proj, configName);
            List<BBTAsset> assets = getAssets(config);
            if (assets != null) {
                for (Iterator<BBTAsset> iter = assets.iterator(); iter.hasNext();) {
                    BBTAsset asset = iter.next();
                    if (asset.getType().equals(BBTAssetType.SHARED_LIBRARY)) {
                        // Keeps only the folder that holds the library, e.g. assets libs/a.so and
                        // libs/b.so both give the single entry for the libs folder, in first-seen
                        // order.
                        String solibpath = asset.getLocalOSPath(config).removeLastSegments(1).toOSString();
                        if (!solibpaths.contains(solibpath)) {
                            solibpaths.add(solibpath);
                        }
                    }
                }
            }
        }
        return solibpaths;
    }
    
    public static BlackBerryTabletXML getBlackBerryTabletXML(IProject project) {
        // Null when no SDK of the native kind is registered for the project, and then no tablet
        // XML can be read.
        IBlackBerryTabletSDKDescriptor sdk = IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project);
        return sdk == null ? null : sdk.getBlackBerryTabletXML(project);
    }

    public static IBBTConfiguration getBBTConfigByName(IProject project, String configName) {
        BlackBerryTabletXML bbtXML = getBlackBerryTabletXML(project);
        // Returns null both when there is no XML and when no child configuration has the given
        // name.
        return bbtXML == null ? null : bbtXML.getConfiguration().getChild(configName);
    }

    public static List<BBTAsset> getAssets(IBBTConfiguration bbtConfig) {
        if (bbtConfig != null) {
            // The result is an immutable copy, so callers cannot add or remove assets through it.
            return ImmutableList.copyOf(bbtConfig.getAssets(true));
        }
        return null;
    }
    
    public static ICConfigurationDescription getProjectConfigById(IProject proj, String configId) {
        ICConfigurationDescription projConfig = null;
        ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(proj);
        if (projectDescription != null) {
            // An ID that matches no configuration falls back to the active one, so a stale ID in a
            // launch config still gives a usable configuration.
            projConfig = projectDescription.getConfigurationById(configId);
            if (projConfig == null) {
                projConfig = projectDescription.getActiveConfiguration();
            }
        }
        return projConfig;
    }
    
    /**
     * Unlike getSolibPaths, this keeps the assets themselves, in input order, and does not drop
     * duplicates.
     */
    public static List<BBTAsset> getSharedLibAssets(Iterable<? extends BBTAsset> assets) {
        List<BBTAsset> sharedLibAsset = new ArrayList<BBTAsset>();
        for (BBTAsset asset : assets) {
            if (asset.getType().equals(BBTAsset.BBTAssetType.SHARED_LIBRARY)) {
                sharedLibAsset.add(asset);
            }
        }
        return sharedLibAsset;
    }
    
    public static Map<String, String> getLaunchEnvironment(ILaunchConfiguration config) {
        Map<String, String> env = new HashMap<String, String>();
        try {
            // The stored map replaces the empty map created above. If reading fails, the empty map
            // is returned and the caller still gets a non-null result.
            env = config.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap<String, String>());
        } catch (CoreException e) { }
        return env;
    }
    
    /**
     * Null when the named target has no connection, or when its configuration is not a BBT target
     * configuration.
     */
    public static BBTTargetDescriptor getBBTTargetDescriptor(ILaunchConfiguration config) throws CoreException {
        BBTTargetDescriptor result = null;
        ITargetConnection targetConnection = getTargetConnection(config);
        if (targetConnection != null) {
            ITargetConfiguration targetConfiguration = targetConnection.getTargetConfiguration();
            if (targetConfiguration instanceof BBTTargetConfiguration) {
                result = (BBTTargetDescriptor) ((BBTTargetConfiguration) targetConfiguration).getDescriptor();
            }
        }
        return result;
    }
    
    public static ITargetConnection getTargetConnection(ILaunchConfiguration config) throws CoreException {
        String targetName = config.getAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_NAME, ""); //$NON-NLS-1$
        // The target is found only by the name stored in the launch config, so renaming a target
        // breaks this link.
        return TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(targetName);
    }
    
    public static BBTLauncher getBBTLauncher(IQDELaunch launch, ILaunchConfigurationWorkingCopy configCopy,
            String launchMode, List<IQDELaunchToolDelegate> toolDelegates) throws CoreException {
        // The descriptor may be null when the target is not a BBT target; BBTLauncher receives it
        // unchanged.
        return new BBTLauncher(launch, configCopy, getBBTTargetDescriptor(configCopy), launchMode, toolDelegates);
    }
    
    public static void connectToTarget(IQDELaunch launch, BBTTargetDescriptor descriptor, IProgressMonitor monitor)
            throws CoreException {
        ITargetCredentials credentials = null;
        try {
            // Asks for credentials for the descriptor with index 0. If the user cancels the
            // prompt, the launch fails in the same way as when no credentials are returned.
            credentials = ITargetCredentialsProviderRegistry.INSTANCE.getCredentials(descriptor, 0);
        } catch (OperationCanceledException ex) {
            throw new CoreException(new Status(IStatus.ERROR, getPluginID(), "Unable to launch without credentials"));
        }

        IStatus connectionStatus = Status.OK_STATUS;
        if (credentials != null) {
            ITargetConnection conn = launch.getTargetConnection();
            // An existing connection is reused as is, and its status is not checked again, so
            // connectionStatus stays OK.
            if (!conn.isConnected()) {
                File file = new File(BBTTargetPreferences.getSSHKeyPath());
                // An SSH key pair is generated at the preferred path before connecting if the file
                // is not there yet, because the connection step expects it.
                if (!file.exists()) {
                    BBTTargetUtil.generateKeys(Path.fromOSString(file.getAbsolutePath()), monitor);
                }
                ITargetConnectionDelegate delegate = conn.getTargetConfiguration().getType().getDelegate();
                // Connects with a timeout of 5000 and then reads the delegate's status, since
                // connect itself does not return the result.
                delegate.connect(conn, monitor, 5000, true);
                connectionStatus = delegate.getConnectionStatus(conn);
            }
        } else {
            throw new CoreException(new Status(IStatus.ERROR, getPluginID(), "Unable to launch without credentials"));
        }

        if (!connectionStatus.isOK())
            throw new CoreException(new Status(IStatus.ERROR, getPluginID(),
                    "Unable to connect to selected target: " + connectionStatus.getMessage()));
    }
    
    public static Map<String, String> getEnvironmentVars(ILaunchConfigurationWorkingCopy configCopy, boolean isDebugMode) {
        
        Map<String, String> env = getLaunchEnvironment(configCopy);
        // Only in debug mode, and only when the user has not set LD_BIND_NOW, so an explicit user
        // value is never overridden.
        if (isDebugMode && !env.containsKey("LD_BIND_NOW")) {
            env.put("LD_BIND_NOW", "1");
        }
        return env;
    }
    
    public static void ensureBinary(IProject project, IPath binary, IBBTConfiguration bbtConfig,
            Collection<BBTAsset> assets) throws CoreException {
        // A null or empty binary path is ignored, and the descriptor is left unchanged.
        if (binary == null || binary.isEmpty()) {
            return;
        }
        boolean found = false;
        BBTAsset oldBinary = null;
        // Stops at the first asset whose local path equals the binary. Until then it records the
        // latest ENTRY_POINT seen, so when there is no match oldBinary is the last entry point in
        // the collection.
        for (BBTAsset next : assets) {
            if (binary.equals(next.getLocalOSPath(bbtConfig))) {
                found = true;
                break;
            }
            if (next.getType() == BBTAssetType.ENTRY_POINT) {
                oldBinary = next;
            }
        }
        if (!found) {
            BBTAsset newAsset;
            // Decides how to record the path: a file in this project becomes project-relative, a
            // file in another workspace project becomes a ${workspace_loc:...} reference, and a
            // file outside the workspace keeps its absolute OS path.
            IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(binary.toFile().toURI());
            if (files.length > 0) {
                IFile file = files[0];
                if (file.getProject().equals(project)) {
                    newAsset = new BBTAsset(file.getProjectRelativePath().toString(), file.getName(),
                            BBTAssetType.ENTRY_POINT);
                } else {
                    newAsset = new BBTAsset("${workspace_loc:" + file.getFullPath() + "}", file.getName(), //$NON-NLS-1$ //$NON-NLS-2$
                            BBTAssetType.ENTRY_POINT);
                }
            } else {
                newAsset = new BBTAsset(binary.toOSString(), binary.lastSegment(), BBTAssetType.ENTRY_POINT);
            }
            // The collection must accept add and remove, because it is kept in step with the
            // descriptor. An ImmutableList from getAssets would not allow this.
            assets.add(bbtConfig.addAsset(newAsset));
            if (oldBinary != null) {
                // The old entry point is replaced only after the new one is added, so the
                // configuration always has one entry point.
                bbtConfig.removeAsset(oldBinary);
                assets.remove(oldBinary);
            }
            // The tablet XML is written to disk only when the binary was not already an asset.
            bbtConfig.getBlackBerryTabletXML().save();
        }
    }

    public static void releaseApplicationOnTarget(IQDELaunch launch) throws CoreException {
        TargetServiceCntl ctlservice = launch.getControlService();

        try {
            // The pid is the process started by this launch's launch service, and the signal goes
            // through the launch's control service.
            int pid = launch.getLaunchService().getPid();

            /* send signal 25 to the launched process to release it */
            ctlservice.kill(pid, 25);
        } catch (IOException e) {
            // I/O failures while sending the signal are reported as a CoreException so launch code
            // can handle them in one way.
            throw new CoreException(new Status(IStatus.ERROR, getPluginID(), "Unable to release application on target"));
        }
    }
    
    public static void migrateLaunchConfig(ILaunchConfigurationWorkingCopy config) throws CoreException {
        // Once migrated, automatic build configuration selection is off, so later launches keep
        // the explicitly stored build configuration ID.
        if (config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_AUTO, false)) {
            // switch the automatic build config selection off
            config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_AUTO, false);
        }
    }

    public static String getProcessLog(IQDELaunch launch) throws CoreException, IOException {
        String logFile = "";
        String ENV_HOME_STR = "HOME=";
        String pidHome = "";
        
        // Reads the environment of the launched process from the target's system info, which must
        // be fetched with getProcessesInfo before getProcessEnv.
        int pid = launch.getLaunchService().getPid();
        
        // Get the process info
        TargetServiceSysInfo sysInfo = new TargetServiceSysInfo(launch.getLaunchService().getQConnSocket());
        sysInfo.getProcessesInfo();
        String env = sysInfo.getProcessEnv(pid);
        
        if (!env.isEmpty()) {
            // Environment entries are separated by '@'. The first HOME= entry gives the process's
            // home directory.
            StringTokenizer st = new StringTokenizer(env, "@");
            while(st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.startsWith(ENV_HOME_STR)) {
                    pidHome = token.substring(ENV_HOME_STR.length());
                    break;
                }
            }

            if (!pidHome.isEmpty()) {
                // Replaces the last path segment with logs/log, e.g. HOME=/a/b/data gives
                // /a/b/logs/log. An empty string is returned when no HOME entry is found.
                logFile = pidHome.substring(0, pidHome.lastIndexOf("/")) + "/logs/log";
            }
        }
        return logFile;
    }
    
    public static void initializeSourceLookupLocator(ILaunchConfigurationWorkingCopy config) {
        final String DIRECTOR_ROOT_NODE = "sourceLookupDirector"; //$NON-NLS-1$
        final String CONTAINERS_NODE = "sourceContainers"; //$NON-NLS-1$
        final String DUPLICATES_ATTR = "duplicates"; //$NON-NLS-1$
        final String CONTAINER_NODE = "container"; //$NON-NLS-1$
        final String CONTAINER_TYPE_ATTR = "typeId"; //$NON-NLS-1$
        final String CONTAINER_MEMENTO_ATTR = "memento"; //$NON-NLS-1$

        String memento = null;

        try {
            // Builds a source lookup director memento with a single absolute-path source container
            // and duplicates turned off, so source files are found by the absolute paths the
            // debugger reports.
            Document doc = DebugPlugin.newDocument();
            Element rootNode = doc.createElement(DIRECTOR_ROOT_NODE);
            doc.appendChild(rootNode);
            Element pathNode = doc.createElement(CONTAINERS_NODE);
            pathNode.setAttribute(DUPLICATES_ATTR, "false"); //$NON-NLS-1$
            rootNode.appendChild(pathNode);
            Element containerNode = doc.createElement(CONTAINER_NODE);
            containerNode.setAttribute(CONTAINER_TYPE_ATTR, "org.eclipse.cdt.debug.core.containerType.absolutePath"); //$NON-NLS-1$
            containerNode.setAttribute(CONTAINER_MEMENTO_ATTR, "AbsolutePath");  //$NON-NLS-1$
            pathNode.appendChild(containerNode);

            memento = DebugPlugin.serializeDocument(doc);
            config.setAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, memento);
            config.setAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, "org.eclipse.cdt.debug.core.sourceLocator"); //$NON-NLS-1$
        } catch (CoreException e) {
            // On failure the attributes are not set and the error is only logged, so launch setup
            // carries on.
            BBTDebugCore.log(e.getStatus());
        }
    }

    /**
     * Returns the configured attach pid, or, if none is set, the pid of the only
     * target process whose name matches the program executable.
     */
    public static  int getAttachPid(ILaunchConfiguration config, ILaunch launch) throws CoreException {
        final DataKey[] PROCESS_KEYS = {IDataKeyList.sysProcesses};

        // A stored attach pid always wins, and the target is queried only when it is missing. A
        // non-QDE launch with no stored pid returns -1.
        int pid = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_ATTACH_PROCESS_ID, -1);
        if (pid == -1 && launch instanceof IQDELaunch) {
            ITargetConnection connection = ((IQDELaunch) launch).getTargetConnection();

            ITargetDataElement system = connection.getTargetModel().getSystem();
            ITargetRefreshRequest request = system.createRefreshRequest(PROCESS_KEYS);
            // Refreshes the system's process list, with a timeout of 2000, before its children are
            // read.
            request.perform(2000);

            Object[] children = system.getChildren();
            File executable = CDebugUtils.verifyProgramPath(config).toFile();
            HashSet<Integer> pids = new HashSet<Integer>();
            for (int i = 0; i < children.length; i++) {
                Object object = children[i];
                ITargetDataElement element = (ITargetDataElement) object;
                String processName = element.getName();
                // Processes are matched by the last segment of their name against the program
                // file's name, so a process at a different path with the same file name also
                // matches.
                if (new File(processName).getName().equals(executable.getName())) {
                    pids.add(element.getID());
                }
            }
            // A pid is chosen only when exactly one process matches; with no match or with
            // several, -1 is returned.
            if (pids.size() == 1) {
                pid = pids.iterator().next();
            }
        }
        return pid;
    }
    
    public static String getProgramFolder(ILaunchConfiguration config) throws CoreException {
        String programFolder = null;
        String programName = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, (String)null);
        if (programName != null) {
            // Drops the last path segment, e.g. a/b/app gives a/b. Null is returned when no
            // program name is set.
            programFolder = new Path(programName).removeLastSegments(1).toOSString();
        }
        return programFolder;
    }
    
    public static String getPackagedLaunchProgramName(String packageConfigId, IProject project) {
        String binPath = null;
        // Find the project build configuration, falling back to the active one
        ICConfigurationDescription projConfig = null;
        ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(project);
        if (projectDescription != null) {
            projConfig = projectDescription.getConfigurationById(packageConfigId);
            if (projConfig == null) {
                projConfig = projectDescription.getActiveConfiguration();
            }
        }

        // Look for the entry point in the matching BBT configuration
        IBBTConfiguration bbtConfig = null;
        BBTAsset prog = null;
        if (projConfig != null) {
            BlackBerryTabletXML bbtXML = getBlackBerryTabletXML(project);
            // The tablet configuration is the one named after the chosen build configuration, the
            // same pairing updateSolibPath uses.
            bbtConfig = bbtXML == null ? null : bbtXML.getConfiguration().getChild(projConfig.getName());
            if (bbtConfig != null) {
                prog = bbtConfig.getEntryPoint();
            }
        }
        if (prog != null) {
            // If the entry point is in the project, set the executable path as a project relative path
            String projectPath = project.getLocation().toOSString();
            binPath = prog.getLocalOSPath(bbtConfig).toOSString();
            // The length check keeps the path absolute when it equals the project folder itself.
            // Otherwise the project prefix and the separator after it are removed, e.g.
            // /ws/proj/arm/app becomes arm/app.
            if (binPath.startsWith(projectPath) && binPath.length() > projectPath.length()) {
                binPath = binPath.substring(projectPath.length() + 1);
            }
        } 
        
        // Null when the project has no build configuration, no tablet XML or matching
        // configuration, or no entry point.
        return binPath;
    }

}
