/*
 * Runs a headless build from command-line flags and picks its scope from them: a working set, a
 * comma-separated project list, a single project, or, when none is given, the whole workspace.
 * preStart shuts down the C/C++ indexer. doStart fills the instance fields while scanning the
 * arguments and turns them into a ReferencedProject array. It then runs every requested target on
 * every project and collects the results in a MultiStatus, which reportStatus prints as a tree of
 * leaf messages.
 */
package com.alrarix.tools.ide.qde.commandline.launcher;

import com.alrarix.tools.ide.core.app.AbstractQNXApplication;
import com.alrarix.tools.ide.qde.internal.core.containerproject.ReferencedProject;

import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.internal.core.pdom.PDOMManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class QDECommandLineBuildLauncher extends AbstractQNXApplication {

	/**
	 * Maps each flag spelling, without its leading dash, to a tag; toString gives back that
	 * spelling.
	 */
	public enum QDE_PARAM_TAG {
		PROJECT_ID("project"), //$NON-NLS-1$
		PROJECT_IDS("projects"), //$NON-NLS-1$
		WORKING_SET_ID("workingSet"), //$NON-NLS-1$
		KIND_OF_BUILD("target"), //$NON-NLS-1$
		BUILD_VARIANT("variant"), //$NON-NLS-1$
		STOP_ON_ERROR("stopOnError"), //$NON-NLS-1$
		ERROR("Error"); //$NON-NLS-1$
		private final String fName;

		private QDE_PARAM_TAG(final String tag) throws IllegalArgumentException {
			fName = tag;
		}

		@Override
		public String toString() {
			return this.fName;
		}

		/**
		 * Scans the tags in declaration order and ignores case, so "Projects" gives PROJECT_IDS.
		 * An unknown word gives ERROR instead of null, and so does "error", so the caller has to
		 * check for ERROR.
		 */
		public static QDE_PARAM_TAG fromValue(String value) {
			QDE_PARAM_TAG tmp = ERROR;
			for (QDE_PARAM_TAG t : QDE_PARAM_TAG.values()) {
				if (t.toString().equalsIgnoreCase(value)) {
					tmp = t;
					break;
				}
			}
			return tmp;
		}
	}

	private String workingSet;
	private String project;
	private String projectNames;
	/**
	 * Stays null until a target flag is seen; repeated target flags add to it.
	 */
	private String[] targets;
	private String variant;
	private boolean stopOnError;
	/**
	 * Left null when no working set or project is given, which selects the whole-workspace build.
	 */
	private ReferencedProject projects[];

	@Override
	protected void preStart() {
		try {
			IIndexManager indexManager = CCorePlugin.getIndexManager();
			if (indexManager != null) {
				((PDOMManager) indexManager).shutdown();
				// Spins with Thread.yield until the indexer reports idle, with no time limit.
				while (!indexManager.isIndexerIdle())
					Thread.yield();
			}
		} catch (Exception ex) {
			// Only logs the failure; startup goes on.
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.alrarix.tools.ide.qde.commandline.launcher", "Unexpected error while trying to disable the indexer", ex)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@SuppressWarnings("unchecked")
	protected Object doStart(IApplicationContext context) throws Exception {
		// A null map gives EXIT_FAIL_NO_DIALOG, but a missing application.args entry below gives
		// null.
		Map args = context.getArguments();
		if (null == args)
			return EXIT_FAIL_NO_DIALOG;
		String[] appArguments = (String[]) args.get("application.args"); //$NON-NLS-1$
		if (null == appArguments) {
			System.err.println("Error: No arguments specified"); //$NON-NLS-1$
			return null;
		}
		// tag holds a flag still waiting for its value. oldTag holds the flag whose value was just
		// taken, so one bare word can re-arm it. For "-target clean x build", the word "x" re-arms
		// target and "build" becomes its value, which gives [clean, build].
		QDE_PARAM_TAG tag = null;
		QDE_PARAM_TAG oldTag = null;
		for (String argument : appArguments) {
			if (null != tag) {
				switch (tag) {
				case PROJECT_ID:
					project = argument;
					break;
				case PROJECT_IDS:
					projectNames = argument;
					break;
				case WORKING_SET_ID:
					workingSet = argument;
					break;
				case KIND_OF_BUILD:
					// Each value may hold several comma-separated targets. Existing [clean] plus
					// "build,rebuild" gives [clean, build, rebuild].
					String[] moreTargets = argument.split(","); //$NON-NLS-1$
					if (null == targets) {
						targets = moreTargets;
					} else {
						String[] temp = new String[targets.length + moreTargets.length];
						System.arraycopy(targets, 0, temp, 0, targets.length);
						System.arraycopy(moreTargets, 0, temp, targets.length, moreTargets.length);
						targets = temp;
					}
					break;
				case BUILD_VARIANT:
					// A later variant replaces an earlier one.
					if (null != variant) {
						System.err.println("Warning: multiple build variants specified.  Only the last will be used."); //$NON-NLS-1$
					}
					variant = argument;
					break;
				default:
					System.err.printf("Invalid command line argument: %s", tag.toString()); //$NON-NLS-1$
					return EXIT_FAIL_NO_DIALOG;
				}
				oldTag = tag;
				tag = null;
			} else {
				QDE_PARAM_TAG tmpTag = null;

				if (argument.startsWith("-")) { //$NON-NLS-1$
					tmpTag = QDE_PARAM_TAG.fromValue(argument.substring(1));
					if (tmpTag.compareTo(QDE_PARAM_TAG.ERROR) == 0) {
						System.err.printf("Invalid combination of command line arguments (%s)\n", tmpTag.toString()); //$NON-NLS-1$
						return EXIT_FAIL_NO_DIALOG;
					}
				} else {
					if (null == oldTag) {
						System.err.printf("Unexpected element in command line: %s\n", argument); //$NON-NLS-1$
						return EXIT_FAIL_NO_DIALOG;
					}
					tmpTag = oldTag;
				}
				// Clearing oldTag here means a second bare word in a row is rejected as
				// unexpected.
				oldTag = null;
				tag = tmpTag;
				switch (tmpTag) {
				// stopOnError takes no value, so tag is cleared and the next argument is read as a
				// new flag.
				case STOP_ON_ERROR:
					// a flag without a value
					stopOnError = true;
					tag = null;
					break;
				default:
					tag = tmpTag;
					break;
				}

			}
		}
		if (null != workingSet) {
			// validate working set parameters
			// user can't specify both working set and project(s)
			if (null != project || null != projectNames) {
				System.err.printf("Cannot specify both project (%s) and working set (%s)", project, workingSet); //$NON-NLS-1$
				return EXIT_FAIL_NO_DIALOG;
			}
			IWorkingSetManager wsManager = WorkbenchPlugin.getDefault().getWorkingSetManager();
			IWorkingSet wSet = wsManager.getWorkingSet(workingSet);
			if (null == wSet) {
				System.err.printf("Specified working set (%s) does not exist.", workingSet); //$NON-NLS-1$
				return EXIT_FAIL_NO_DIALOG;
			}
			// we need to get the build order because IWorkspace.build()
			// only applies the build to all projects.
			IAdaptable[] elements = wSet.getElements();
			IWorkspaceDescription workspaceDescription = ResourcesPlugin.getWorkspace().getDescription();
			IProject[] unorderedProjects = new IProject[elements.length];
			int nPos = 0;
			for (IAdaptable element : elements) {
				// Any working set element that does not adapt to a project stops the whole run.
				IProject p = element.getAdapter(IProject.class);
				if (null == p) { // something went wrong with the workspace
					System.err.printf("Workspace is corrupt.\n"); //$NON-NLS-1$
					return EXIT_FAIL_NO_DIALOG;
				}
				unorderedProjects[nPos++] = p;
			}
			// A null build order means the workspace uses its default order, so the working set's
			// own order is kept.
			String orderedProjectNames[] = workspaceDescription.getBuildOrder();
			nPos = 0;
			// Sized to the working set; members missing from the build order are appended after
			// the ordered ones, and each member is taken only once.
			projects = new ReferencedProject[elements.length];
			if (null == orderedProjectNames) {
				for (IProject p : unorderedProjects) {
					projects[nPos++] = ReferencedProject.createReferencedProject(p);
				}
			} else {
				// Takes members in build order. Each match is nulled out so it is not taken twice.
				// Set {B, A, C} with order [A, B] gives A, B, C, and C is appended by the loop
				// below.
				for (String projectName : orderedProjectNames) {
					for (int i = 0; i < unorderedProjects.length; i++) {
						IProject p = unorderedProjects[i];
						if (null != p && p.getName().equals(projectName)) {
							projects[nPos++] = ReferencedProject.createReferencedProject(p);
							unorderedProjects[i] = null;
						}
					}
				}
				for (IProject p : unorderedProjects) {
					if (null != p) {
						projects[nPos++] = ReferencedProject.createReferencedProject(p);
					}
				}
			}
		} else if (null != project) { // turn this into a list of projects
			projectNames = project;
			project = null;
		}
		// parse our projectNames list into a list of ReferencedProjects
		if (null != projectNames) {
			String[] names = projectNames.split(","); //$NON-NLS-1$
			projects = new ReferencedProject[names.length];
			int nPos = 0;
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			for (String name : names) {
				// getProject returns a handle even for unknown names, so exists() does the real
				// check. The first missing name aborts the run.
				IProject p = root.getProject(name);
				if (null == p || !p.exists()) {
					System.err.printf("Project (%s) does not exist.\n", name); //$NON-NLS-1$
					return EXIT_FAIL_NO_DIALOG;
				}
				projects[nPos++] = ReferencedProject.createReferencedProject(p);
			}
		}
		// default to a plain build
		if (null == targets) {
			targets = new String[] { "build" }; //$NON-NLS-1$
		}

		try {
			if (null == projects) {
				if (stopOnError) {
					System.err.println("Stop on error is not applicable to workspace build; will be ignored."); //$NON-NLS-1$
				}
				for (String target : targets) {
					// An unknown non-empty target only prints a warning and still runs an
					// incremental build. An empty target does the same with no warning.
					int kind = IncrementalProjectBuilder.INCREMENTAL_BUILD;
					if ("build".equalsIgnoreCase(target)) { //$NON-NLS-1$
						kind = IncrementalProjectBuilder.INCREMENTAL_BUILD;
					} else if ("clean".equalsIgnoreCase(target)) { //$NON-NLS-1$
						kind = IncrementalProjectBuilder.CLEAN_BUILD;
					} else if ("rebuild".equalsIgnoreCase(target)) { //$NON-NLS-1$
						kind = IncrementalProjectBuilder.FULL_BUILD;
					} else if (target.length() > 0) {
						System.err.printf("Specified kind of build (%s) is not valid\n", target); //$NON-NLS-1$
					}
					// Builds every project in the workspace for each target in turn, with no
					// progress monitor.
					ResourcesPlugin.getWorkspace().build(kind, null);
				}
			} else {
				// The severity of a MultiStatus is the highest severity among the statuses added
				// to it.
				MultiStatus status = new MultiStatus("com.alrarix.tools.ide.qde.commandline.launcher", IStatus.OK, "Project(s) building", null); //$NON-NLS-1$ //$NON-NLS-2$
				projectLoop:
				for (ReferencedProject p : projects) {
					// The same ReferencedProject is reused for each target, so the target, variant
					// and stop flag are set again before every build.
					for (String target : targets) {
						p.setSelectedTargetName(target);
						if (null != variant) {
							p.setSelectedVariantNameUsingNiceName(variant);
						}
						p.setStopOnError(stopOnError);
						status.add(p.buildProject(new NullProgressMonitor()));
						if (stopOnError) {
							// check for errors or higher then bail.
							if (status.getSeverity() > IStatus.WARNING) {
								break projectLoop;
							}
						}
					}
				}
				// Anything above INFO, warnings included, counts as failure. The throw sends it to
				// the shared reporting below.
				if (status.getSeverity() > IStatus.INFO) {
					throw new CoreException(status);
				}
			}
		} catch (CoreException ex) {
			System.err.println("Build failure: "); //$NON-NLS-1$
			reportStatus(ex.getStatus(), ""); //$NON-NLS-1$
			// The failing status object itself becomes the application's result.
			return ex.getStatus();
		}
		return EXIT_OK;
	}

	/**
	 * Walks the status tree depth first and prints only the leaves, adding one tab per level, so a
	 * top-level leaf gets one tab. Leaves with OK or any other unlisted severity are not printed.
	 */
	private void reportStatus(IStatus parentStatus, String tabs) {
		tabs += '\t';
		IStatus[] children = parentStatus.getChildren();
		if (children.length != 0) {
			for (IStatus child : children) {
				reportStatus(child, tabs);
			}
			return;
		}
		String severity;
		switch (parentStatus.getSeverity()) {
		case IStatus.INFO:
			severity = "INFO"; //$NON-NLS-1$
			break;
		case IStatus.WARNING:
			severity = "WARNING"; //$NON-NLS-1$
			break;
		case IStatus.ERROR:
			severity = "ERROR"; //$NON-NLS-1$
			break;
		case IStatus.CANCEL:
			severity = "CANCEL"; //$NON-NLS-1$
			break;
		default:
			return;
		}
		System.err.println(new StringBuilder().append(tabs).append(severity).append(':').append(parentStatus.getMessage()).toString());
	}
}
