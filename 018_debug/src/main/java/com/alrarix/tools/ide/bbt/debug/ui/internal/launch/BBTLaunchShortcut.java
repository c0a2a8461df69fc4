/*
 * Launch shortcut for BlackBerry tablet C/C++ binaries: it gathers binaries from a selection,
 * lists tablet targets and builds saved launch configurations. A configuration is made in two
 * steps: createInitialConfiguration fills a fresh working copy with the platform, debugger and
 * target defaults, then createConfiguration binds it to one binary. While binding, it picks or
 * creates the build configuration whose tablet XML entry point is that binary, saving the tablet
 * XML or project description when needed. Errors are logged through BBTDebugUI rather than thrown,
 * so callers get null or partial results instead of exceptions.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.bbt.debug.ui.internal.BBTDebugUI;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetConfiguration;
import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.QDEDebugCorePlugin;
import com.alrarix.tools.ide.qde.internal.ui.launch.QConnShortcut;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.core.ICDebugConfiguration;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;

public class BBTLaunchShortcut extends QConnShortcut {

	/**
	 * ID for the tab group of the default launch config tab group.
	 */
	public static final String BBT_LAUNCH_TAB_GROUP = "com.alrarix.tools.ide.bbt.debug.ui.BBTLaunchConfigurationTabGroup";
	/**
	 * Stored as the CDT platform attribute of every initial configuration made by
	 * createInitialConfiguration.
	 */
	public static final String QNX_BBT_PLATFORM = "qnxbbt";

	/**
	 * Expects a working copy prepared by createInitialConfiguration and returns the saved
	 * configuration, or null if any CoreException escapes the inner handler. The build
	 * configuration ID defaults to the active one and changes only when another configuration's
	 * entry point matches or a new configuration is created.
	 */
	protected ILaunchConfiguration createConfiguration(IBinary bin,
	                                                   String mode,
	                                                   ILaunchConfigurationWorkingCopy wc)
	{
		
		// the launch config attributes that refer to the project have to refer to the binary's project
		ILaunchConfiguration config = null;
		try {
			IResource binResource = bin.getResource();
			IProject project = bin.getCProject().getProject();
			
			// Stored relative to the project, so the program attribute depends on the project name
			// attribute set next.
			String programName = binResource.getProjectRelativePath().toString();
			
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, programName);
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, bin.getCProject().getElementName());
			// Mapping both the binary and its project ties the configuration to those resources in
			// the launch UI.
			wc.setMappedResources(new IResource[] { binResource, binResource.getProject() });
			wc.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_COMMAND_FACTORY, QDEDebugCorePlugin.getQNXCommandFactoryID());

			ICProjectDescription projectDescription = CCorePlugin.getDefault()
					.getProjectDescription(project);
			
			if (projectDescription != null) {
				ICConfigurationDescription activeConfiguration = projectDescription
						.getActiveConfiguration();
				
				// Kept unless a later branch finds or creates a better matching build
				// configuration; it is written to the working copy after all branches.
				String buildConfigId = activeConfiguration.getId();	
				
				// Figure out if we are building a .bar file that includes this binary
				IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project);
				if (sdk != null) {
					BlackBerryTabletXML bbtXML = sdk.getBlackBerryTabletXML(project);
					
					boolean match = false;
					
					// The tablet configuration is looked up by the build configuration's name, so
					// the two must share a name to match.
					IBBTConfiguration activeBbtConfig = bbtXML.getConfiguration().getChild(activeConfiguration.getName());
					BBTAsset activeConfigEPAsset = activeBbtConfig == null ? null : activeBbtConfig.getEntryPoint();
					
					// if the active bbt configuration has a matching entry point, we have a winner...
					if (activeConfigEPAsset != null && activeConfigEPAsset.getLocalOSPath(activeBbtConfig).equals(binResource.getLocation())) {
						match = true;
					}				
					
					
					// Fallback search over every tablet configuration; a match counts only if a
					// CDT build configuration of the same name exists, and the first such match
					// wins.
					if (!match) {
						for (IBBTConfiguration bbtConfig : bbtXML.getConfiguration().getChildren()) {
							BBTAsset asset = bbtConfig.getEntryPoint();
							if (asset != null && asset.getLocalOSPath(bbtConfig).equals(binResource.getLocation())) {
								// make sure there's a build configuration to match
								ICConfigurationDescription cConfig = projectDescription.getConfigurationByName(bbtConfig.getName());
								if (cConfig != null) {
									match = true;
									
									buildConfigId = cConfig.getId();
									
									break;
								}
							}
						}
						
						// we have a new configuration to create
						if (!match) {
							// entry point asset for the binary's project relative path
							BBTAsset entryPoint = new BBTAsset(binResource.getProjectRelativePath().toString(), binResource.getName(), BBTAsset.BBTAssetType.ENTRY_POINT);
							
							// We can just modify the current active config
							if (activeBbtConfig != null && activeConfigEPAsset == null) {
								// At this point activeConfigEPAsset is null, so the active tablet
								// configuration has no entry point and can take this binary as its
								// entry point.
								activeBbtConfig.addAsset(entryPoint);
									
								// Saving here persists the new entry point; buildConfigId stays
								// the active one because the active configuration now packages
								// this binary.
								bbtXML.save();
							}
							// We have to create a new config that matches
							else {
								// Reached when there is no active tablet configuration or it
								// already has a different entry point; a copy of the active build
								// configuration is made so each configuration keeps a single entry
								// point.
								try {
									ICConfigurationDescription newCConfig = projectDescription.createConfiguration(
											CDataUtil.genId(activeConfiguration.getId()),
											uniqueConfigurationName(projectDescription, activeConfiguration.getName()),
											activeConfiguration);
									
									// The project description must be saved before the tablet
									// configuration is created under the new configuration's name.
									CoreModel.getDefault().setProjectDescription(project, projectDescription);
						
									IBBTConfiguration newBbtConfig = bbtXML.getConfiguration().createChild(null, newCConfig.getName());
									newBbtConfig.addAsset(entryPoint);
									bbtXML.save();
									buildConfigId = newCConfig.getId();
								} 
								catch (CoreException e) {
									// On failure the active build configuration ID is kept and the
									// launch is still created.
									BBTDebugUI.log(e);
								}
							}
						}
					}
				}
				wc.setAttribute(
						ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID,
						buildConfigId);
			}
			
			
			// The binary is re-resolved from its path through the core model; referenced libraries
			// are added only when that yields a binary element.
			ICElement element = CCorePlugin.getDefault().getCoreModel()
					.create(bin.getPath());
			if (element instanceof IBinary) {
				// The cast only runs when element is an IBinary.
				addReferencedLibraries((IBinary) element, wc);
			}

			// Renaming avoids clashing with an existing launch of the same name, e.g. a second
			// launch of "app" gets a generated variant of that name.
			wc.rename(getLaunchManager()
					.generateUniqueLaunchConfigurationNameFrom(wc.getName()));

			setDefaultDebugLaunchDelegate(wc);

			// Set some defaults				
			BBTLaunchUtils.initializeDefaults(wc);                       

			// Saving turns the working copy into a persistent configuration; this is the only
			// non-null return.
			config = wc.doSave();
		}
		catch(CoreException ce) {
			BBTDebugUI.log(ce);
		}
		return config;
	}
	
	/**
	 * Finds the first free configuration name derived from toCopy. For "Debug" it tries "Copy of
	 * Debug", then "Copy of Debug 1", "Copy of Debug 2" and so on until getConfigurationByName
	 * returns null.
	 */
	private static String uniqueConfigurationName(ICProjectDescription projectDescription, String toCopy) {
		String prefix = NLS.bind("Copy of {0}", toCopy);
		String result = prefix;
		
		for (int i = 1; projectDescription.getConfigurationByName(result) != null; i++) {
			result = new StringBuilder(prefix).append(" ").append(i).toString();
		}
		
		return result;
	}

	/**
	 * Sets the debug-mode delegate only when none is preferred yet, so an existing choice in the
	 * configuration is kept.
	 */
	protected void setDefaultDebugLaunchDelegate(ILaunchConfigurationWorkingCopy wc) {
		Set<String> set = new HashSet<String>();
		set.add(ILaunchManager.DEBUG_MODE);
		try {
			ILaunchDelegate preferredDelegate = wc
					.getPreferredDelegate(set);
			if (preferredDelegate == null) {
				wc.setPreferredLaunchDelegate(set,
						"com.alrarix.tools.ide.bbt.debug.ui.BBTDSFLaunchConfigurationDelegate");
			}
		} catch (CoreException e) {
			BBTDebugUI.log(e);
		}
	}

	/**
	 * Returns a new unsaved working copy with the shared defaults, or null if it cannot be
	 * created; the placeholder name is expected to be replaced by the caller.
	 */
	protected ILaunchConfigurationWorkingCopy createInitialConfiguration(String mode) {

		ILaunchConfigurationWorkingCopy wc = null;
		try {

			ILaunchConfigurationType configType = getLaunchConfigurationType();
			wc = configType.newInstance(null,
					"QNXBBTINITIALLAUNCHCONFIG");
			
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PLATFFORM,
					QNX_BBT_PLATFORM);

			// set debugger information
			ICDebugConfiguration debugConfigs[] = CDebugCorePlugin.getDefault().getDebugConfigurations();
			// Takes the first registered debugger whose platform is "qnx" and that supports run
			// mode; if none qualifies, no debugger ID is set.
			for (int i = 0; i < debugConfigs.length; i++) {
				if (debugConfigs[i].getPlatform().equals("qnx")
						&& debugConfigs[i].supportsMode(ILaunchManager.RUN_MODE)) {
					wc.setAttribute(
							ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_ID,
							debugConfigs[i].getID());
					break;
				}
			}

			wc.setAttribute(
					ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN,
					true);
			wc.setAttribute(
					ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL,
					"main");
			wc.setAttribute(
					ICDTLaunchConfigurationConstants.ATTR_USE_TERMINAL, true);
			wc.setAttribute(
					ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE,
					ILaunchManager.RUN_MODE);

			wc.setAttribute(
					ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);

			wc.setAttribute(
					  IQDELaunchConfigurationConstants.ATTR_TARGET_FILTER,
					  true);
			wc.setAttribute(
					  IQDELaunchConfigurationConstants.ATTR_TARGET_USE_PTY,
					  "pickaptyforme");
			wc.setAttribute(
					IQDELaunchConfigurationConstants.ATTR_CLEAN_TARGET,
					true);
			wc.setAttribute(
					IQDELaunchConfigurationConstants.ATTR_AUTO_SOLIB,
					true);
			// The debug perspective is recorded only for debug mode; other modes leave it unset.
			if(mode.equals(ILaunchManager.DEBUG_MODE)) {
				wc.setAttribute(
						IQDELaunchConfigurationConstants.ATTR_TARGET_DEBUG_PERSPECTIVE,
						"org.eclipse.debug.ui.DebugPerspective");
			}

			wc.setAttribute(
					IMILaunchConfigurationConstants.ATTR_DEBUGGER_COMMAND_FACTORY,
					"com.alrarix.tools.ide.qde.debug.internal.core.QNXCommandFactory");

		} catch (CoreException ce) {
			BBTDebugUI.log(ce);
		}

		return wc;
	}

	/**
	 * Returns only connections whose target configuration is a tablet configuration, in the
	 * registry's order; an empty array if none.
	 */
	protected ITargetConnection[] getTargets() {

		ITargetConnection[] targets = TargetCorePlugin.getDefault()
				.getTargetRegistry().getTargets();
		List<ITargetConnection> bbtTargets = new ArrayList<ITargetConnection>();
		for (int i = 0; i < targets.length; i++) {
			ITargetConfiguration targetConfiguration = targets[i]
					.getTargetConfiguration();
			if (targetConfiguration instanceof BBTTargetConfiguration) {
				bbtTargets.add(targets[i]);
			}
		}

		return bbtTargets.toArray(new ITargetConnection[bbtTargets.size()]);
	}

	/**
	 * Resolves selected elements to binaries inside a cancellable progress dialog and returns
	 * whatever was collected, which is empty for null or empty input. A selected file that is
	 * itself a binary ends the search with that result; other adaptable elements contribute the
	 * entry point of their project's active tablet configuration.
	 */
	protected List getBinaries(final Object[] elements) {

		final List<ICElement> results = new ArrayList<ICElement>();

		if (elements == null || elements.length == 0) {
			return results;
		}

		ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor pm) throws InterruptedException {
				int nElements = elements.length;
				pm.beginTask("Looking for executables", nElements);
				try {
					IProgressMonitor sub = new SubProgressMonitor(pm, 1);
					for (int i = 0; i < nElements; i++) {

						if (elements[i] instanceof IFile) {
							ICElement cfile = CoreModel.getDefault().create(
									(IFile) elements[i]);
							if (cfile instanceof IBinary) {
								results.add(cfile);
								// Returning leaves the run, so elements after this one are not
								// examined.
								return;
							}
						}

						if (elements[i] instanceof IAdaptable) {
							IResource r = (IResource) ((IAdaptable) elements[i])
									.getAdapter(IResource.class);
							if (r != null) {
								ICProject cproject = CoreModel.getDefault()
										.create(r.getProject());
								if (cproject != null)
								{
									// We need to handle the special case when we have a project and the active
									// configuration has a bar packaging entry point
									
									ICConfigurationDescription configuration = null;
									BBTAsset entryPoint = null;
									IBBTConfiguration bbtConfig = null;
									
									configuration = CCorePlugin.getDefault()
											.getProjectDescription(
													cproject.getProject())
											.getActiveConfiguration();
									
									// The tablet XML may be absent, and the active configuration
									// may have no tablet configuration or entry point; each case
									// leaves entryPoint null and adds nothing.
									if (configuration != null) {
										BlackBerryTabletXML bbtXML = BBTLaunchUtils
												.getBlackBerryTabletXML(cproject
														.getProject());

										bbtConfig = bbtXML == null ? null
												: bbtXML
														.getConfiguration().getChild(configuration.getName());
										
										entryPoint = bbtConfig == null ? null : bbtConfig.getEntryPoint();		
									}
									if (entryPoint != null) {
										ICElement binary = CCorePlugin
												.getDefault().getCoreModel().create(entryPoint.getLocalOSPath(bbtConfig));
										if (binary instanceof IBinary) {
											results.add(binary);
										}
									}
								}
							}
						}

						// Cancellation is checked once per element; the interrupt is swallowed by
						// the caller below, which keeps the partial results.
						if (pm.isCanceled()) {
							throw new InterruptedException();
						}
						sub.done();
					}
				} finally {
					pm.done();
				}
			}
		};
		try {
			// Forked and cancellable, so the search runs off the UI thread while results is filled
			// from the runnable.
			dialog.run(true, true, runnable);
		} 
		catch(InterruptedException e) {
		}
		catch (InvocationTargetException e) {
			// Failures inside the runnable surface as an error dialog rather than an exception.
			MessageDialog.openError(getShell(), "BlackBerry C/C++ Application Launcher",
					e.getMessage());
		}
		return results;
	}

	protected ILaunchConfigurationType getLaunchConfigurationType() {

		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		return manager
				.getLaunchConfigurationType("com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch");
	}

	@Override
	protected Shell getShell() {
		return BBTDebugUI.getActiveWorkbenchShell();
	}

	@Override
	protected String getApplicationLauncherString() {
		return "BlackBerry C/C++ Application Launcher";
	}

	@Override
	protected String getBinarySelectionDialogTitleString(List binList,
			String mode) {
		return "BlackBerry C/C++ Application";
	}
}
