package com.alrarix.tools.ide.bbt.core.mbs.app;

import com.google.common.collect.Lists;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplate;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.core.QnxConfig;
import com.alrarix.tools.ide.core.app.AbstractQNXApplication;
import com.alrarix.tools.ide.core.app.UsageException;
import com.alrarix.tools.utils.BasicSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Command-line application that creates MBS projects from project templates
 * and packs them into Zip archives.
 */
@SuppressWarnings("restriction")
public class ProjectTemplateApplication extends AbstractQNXApplication {
	/**
	 * A temporary directory used to store project descriptions.
	 */
	private File tempStorage;
	
	/**
	 * The list of {@link IProject}s currently in the workspace. This list is
	 * initially empty and populated as MBS projects are created. It will also
	 * be empty again as the projects are deleted.
	 */
	private List<IProject> projects = Lists.newArrayList();
	
	@Override
	protected Object doStart(IApplicationContext context) throws Exception {
		Object result = EXIT_OK;
		
		try {
			Usage usage = new Usage(context);
			PrintStream log = System.out;
			
			if (usage.isHelp()) {
				Usage.print();
			} else {
				// A unique temporary file is created and then swapped for a directory of the same
				// name, so the directory gets a unique path.
				tempStorage = File.createTempFile("prjstore", ".dir");
				
				if (!tempStorage.exists()) {
					throw new IOException("Failed to create temporary " +
							"project storage location.");
				}
				
				try {
					tempStorage.delete();
					tempStorage.mkdir();
					
					if (!checkProjects(usage, log)) {
						result = EXIT_FAIL_NO_DIALOG;
					} else {
						createProjects(usage, log);
						archiveProjects(usage, log);
					}
				} finally {
					// Runs even when checks or archiving fail, so workspace projects and temporary
					// files are always removed.
					cleanUp();
				}
			}
		} catch (UsageException e) {
			System.err.println(e.getLocalizedMessage());
			Usage.print();
			result = EXIT_FAIL_NO_DIALOG;
		}
		
		return result;
	}
	
	/**
	 * Deletes all created projects in a single workspace runnable (so that only
	 * one lock is acquired).
	 * 
	 * @throws Exception If the deletion runnable throws an exception and project
	 * deletion fails.
	 */
	private void deleteProjects() throws Exception {
		if (!projects.isEmpty()) {
			ResourcesPlugin.getWorkspace().run(
					new IWorkspaceRunnable() {
						public void run(IProgressMonitor monitor) throws CoreException {
							for (IProject next : projects) {
								// Deletes only the workspace project and keeps its contents, which
								// stay in temporary storage for archiving.
								next.delete(false, true, null);
							}
							// Cleared inside the runnable so a later call has nothing left to
							// delete.
							projects.clear();
						}
					}, new NullProgressMonitor());
		}
	}
	
	/**
	 * Cleans up after creating the Zip archives of the requested projects. We
	 * delete the projects that were created in the workspace and delete the
	 * temporary storage area where the projects were kept.
	 * 
	 * @throws Exception If deletion of the workspace projects fails.
	 */
	private void cleanUp() throws Exception {
		deleteProjects();
		delete(tempStorage);
	}
	
	/**
	 * Deletes the <code>fileOrDirectory</code> specified. If the specified file
	 * is a directory, its children are deleted recursively.
	 * 
	 * @param fileOrDirectory An existing file or directory to delete.
	 */
	private void delete(File fileOrDirectory) {
		// Deleting children first matters, because File.delete does not remove a directory that is
		// not empty.
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory()) {
				for (File next : fileOrDirectory.listFiles()) {
					delete(next);
				}
			}
			
			fileOrDirectory.delete();
		}
	}
	
	/**
	 * Checks that all of the starting project templates specified by the
	 * <code>usage</code> exist on the file system and are valid.
	 * 
	 * @param usage Program usage instance to get templates from.
	 * @param log The logging stream to print errors to.
	 * @return <code>true</code> if all projects are valid; <code>false</code> if
	 * one or more could not be found or are in error.
	 * @throws Exception If an error occurs parsing a project.
	 */
	private boolean checkProjects(Usage usage, PrintStream log) throws Exception {
		boolean result = true;

		// Stops at the first bad template; a template that does not parse counts as invalid, and
		// no project is created.
		for (File next : usage.getTemplates()) {
			if (!next.exists()) {
				log.printf("ERROR: No such directory: %s.%n", next.getAbsolutePath());
				result = false;
				break;
			} else if (!next.isDirectory()) {
				log.printf("ERROR: Not a directory: %s.%n", next.getAbsolutePath());
				result = false;
				break;
			} else if (!next.canRead()) {
				log.printf("ERROR: Insufficient permission to read %s.%n", next.getAbsolutePath());
				result = false;
				break;
			}

			try {
				ProjectTemplate.fromFilesystem(next.getAbsolutePath());
			} catch (CoreException e) {
				log.printf("ERROR: %s.%n", e.getStatus().getMessage());
				result = false;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Gets a matching SDP install for the specified <code>basePath</code>.
	 *  
	 * @param basePath Specifies the QNX install to find.
	 * @return The matching install, or <code>null</code> if none matches.
	 */
	private QnxConfig.InstallData getInstallDataByBasePath(IPath basePath) {
		QnxConfig.InstallData result = null;
		
		for (QnxConfig.InstallData next : QNXIdePlugin.getQnxConfig().getInstalls()) {
			// An install with no base directory is compared as the empty path, so it matches only
			// an empty base path.
			IPath installPath = (next.getBaseDir() == null) ? Path.EMPTY : new Path(next.getBaseDir());
			
			if (basePath.equals(installPath)) {
				result = next;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Creates new MBS projects in the workspace and initializes them from the
	 * starting project templates specified by the <code>usage</code> instance.
	 * This is a high-level method that invokes the {@link NewProjectDescriptor}
	 * to create the new projects in the workspace as specified by their
	 * templates.
	 * 
	 * @param usage Usage instance to get input options from.
	 * @param log The log stream to print errors to.
	 * @throws Exception If the install path is unknown or project creation
	 * fails.
	 */
	private void createProjects(Usage usage, PrintStream log) throws Exception {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		
		File install = usage.getInstall();
		
		if (install != null) {
			QnxConfig.InstallData data = getInstallDataByBasePath(new Path(install.getAbsolutePath()));
			
			if (data == null) {
				throw new FileNotFoundException("No such SDP/NDK install path: " + install.getAbsolutePath());
			} else {
				log.printf("Setting install path to \"%s\" (%s) ... ", data.getName(), data.getBaseDir());
				try {
					// A failure to switch installs is only logged, and creation goes on with the
					// current install.
					QNXIdePlugin.setCurrentInstall(null, data);
					log.println("Done.");
				} catch (Exception e) {
					log.println("Failed.");
				}
			}
		}
		
		for (BuildStyle buildStyle : usage.getBuildStyles()) {
			// Each build style has its own subdirectory, which becomes a "kind" for the per-kind
			// and per-project strategies.
			File buildStyleOutput = new File(tempStorage, buildStyle.key());
			
			if (!buildStyleOutput.exists()) {
				buildStyleOutput.mkdir();
			}
			
			for (File next : usage.getTemplates()) {
				log.printf("Creating %s project \"%s\" ... ", buildStyle.displayName(), next.getName());
				
				try {
					ProjectTemplate template = ProjectTemplate.fromFilesystem(next.getAbsolutePath());
					
					NewProjectDescriptor desc = new NewProjectDescriptor(ws, new BasicSettings("sample-project"));
					desc.setTemplate(template);
					desc.setBuildStyle(buildStyle);
					desc.setProjectName(template.getProjectName());
					
					// Allow the strategy to filter the project name based on
					// the build style and whether we're generating one
					// all-in-one archive of everything or multiple archives
					desc.setProjectName(usage.getArchiveStrategy().filterProjectName(desc, usage));
					// The location uses the filtered name so it matches the project name chosen by
					// the strategy.
					desc.setLocation(new Path(buildStyleOutput.getAbsolutePath()).append(desc.getProjectName()));
					
					ws.run(desc, new NullProgressMonitor());
					projects.add(desc.getProject());
					
					log.printf("Created project \"%s\".%n", template.getProjectName());
				} catch (Exception e) {
					log.println("Failed.");
					throw e;
				}
			}
			
			// Projects of one style are removed from the workspace before the next style starts,
			// so filtered names that are equal cannot clash there.
			deleteProjects();
		}
	}
	
	/**
	 * Creates Zip archives of the created projects using the archive strategy
	 * selected by the <code>usage</code>.
	 * 
	 * @param usage Usage instance to get input options from.
	 * @param log The logging stream to print errors to.
	 * @throws Exception If archive creation fails.
	 */
	private void archiveProjects(Usage usage, PrintStream log) throws Exception {
		usage.getArchiveStrategy().createArchives(tempStorage, usage.getOutputDirectory(), log);
	}
}
