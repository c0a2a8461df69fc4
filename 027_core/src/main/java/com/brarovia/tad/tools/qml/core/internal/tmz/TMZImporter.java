/*
 * Imports resources from a TMZ file into a project's assets tree and can insert a generated QML
 * snippet into the editor. performForTransferData resolves the project and text widget, then
 * performForFile lists the TMZ resources, collects the assets folder and its subfolders as
 * targets, and opens ImporterDialog. perform then runs the TMZ tool, which writes each resource
 * through a callback into the chosen folder and returns a snippet. The snippet is inserted only
 * when the user asked for code generation.
 */
package com.brarovia.tad.tools.qml.core.internal.tmz;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.SAXException;

import rim.tmzexporter.Main;
import rim.tmzexporter.OutputDescriptor;

public class TMZImporter
{

	public static void performForTransferData(QMLEditor editor, String tmzFile)
	{
		if (tmzFile != null)
		{
			IProject project = editor.getContext().getInputFile().getProject();
			if (project == null)
				return;

			ISourceViewer textViewer = editor.getTextViewer();
			if (textViewer == null)
				return;

			StyledText textWidget = textViewer.getTextWidget();
			// Returns null when the dialog is cancelled, no target is chosen, or code generation
			// is off; nothing is inserted then.
			String textToInsert = performForFile(textWidget.getShell(), tmzFile, project);

			if (textToInsert != null)
			{
				// StyledText.insert replaces the current selection, or inserts at the caret when
				// nothing is selected.
				textWidget.insert(textToInsert);
			}
		}
	}

	private static String performForFile(Shell shell, String tmzFile, IProject project)
	{
		// Execute the TMZS tool to gather information about the resources from the TMZ file
		String[] resourcePaths;
		try
		{
			// Checked parser and IO failures are rethrown unchecked, so they reach the caller of
			// performForTransferData.
			resourcePaths = Main.listAvailableResources(new File(tmzFile));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		catch (SAXException e)
		{
			throw new RuntimeException(e);
		}
		catch (ParserConfigurationException e)
		{
			throw new RuntimeException(e);
		}

		// CHeck the resources list for the NPE
		if (resourcePaths == null)
			resourcePaths = new String[0];

		// Find all available folders for the resources
		List<Target> folderList = gatherSourceFolders(project);

		// Initialize the dialog
		ImporterDialog dialog = new ImporterDialog(shell, folderList, resourcePaths);
		// Cancelling returns null before any file is written.
		if (dialog.open() != Window.OK)
			return null;

		// Process
		Target target = dialog.getTarget();
		if (target != null)
			return perform(tmzFile, target.getAssetsFolder(), dialog.getOverrideResources(), dialog.getGenerateCode());

		return null;
	}

	private static String perform(final String tmzFile, final IContainer assetsFolder, final boolean override, final boolean generate)
	{
		// No progress is reported; workspace operations below run without a visible monitor.
		final IProgressMonitor progressMonitor = new NullProgressMonitor();
		String snippet = null;

		try
		{
			AssetResolver uia = UIAdaptability.get(assetsFolder.getProject());
			// The URI of a fake file "dummy" in the folder is used to get the folder's asset URI
			// prefix; the file need not exist.
			URI uri = uia.getAssetURI(assetsFolder.getFile(new Path("dummy")));
			if (uri != null)
			{
				String prefix = uri.toString();
				// Strips the 5 characters of "dummy", e.g. ".../icons/dummy" becomes ".../icons/".
				prefix = prefix.substring(0, prefix.length() - 5);

				snippet = Main.generateSnippet(Main.ExportTypes.QML, new File(tmzFile), prefix, new OutputDescriptor()
				{
					@Override
					public void createFile(String resourcePath, InputStream content)
					{
						IPath path = new Path(resourcePath);

						try
						{
							IFile file = assetsFolder.getFile(path);
							// Resource paths whose resolved file falls outside the chosen folder
							// are skipped.
							if (!assetsFolder.getFullPath().isPrefixOf(file.getFullPath()))
								return;

							// An existing file is kept when override is false, and otherwise
							// deleted and recreated.
							if (file.exists())
							{
								if (!override)
									return;

								file.delete(true, progressMonitor);
							}

							// Missing parent folders are created first, because creating the file
							// in a missing folder fails.
							createParents(file.getParent(), progressMonitor);
							file.create(content, IFile.FORCE, progressMonitor);
						}
						catch (CoreException e)
						{
							throw new RuntimeException(e);
						}
						finally
						{
							try
							{
								// The stream is closed in every case, including the early returns
								// above, and close errors are ignored.
								content.close();
							}
							catch (IOException e)
							{
							}
						}

					}
				});
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		catch (SAXException e)
		{
			throw new RuntimeException(e);
		}
		catch (ParserConfigurationException e)
		{
			throw new RuntimeException(e);
		}
		catch (CoreException e)
		{
			throw new RuntimeException(e);
		}

		// The files are written either way; only the returned snippet depends on generate.
		return generate ? snippet : null;
	}

	/**
	 * Recurses upward first, so the outermost missing folder is created before its children, e.g.
	 * with assets present, assets/a then assets/a/b. It stops at the project or at any existing
	 * folder.
	 */
	private static void createParents(IContainer container, IProgressMonitor monitor) throws CoreException
	{
		if (container instanceof IFolder && !container.exists())
		{
			createParents(container.getParent(), monitor);
			((IFolder) container).create(true, true, monitor);
		}
	}

	private static List<Target> gatherSourceFolders(IProject project)
	{
		List<Target> containers = new ArrayList<Target>();
		// The assets folder is added even if it does not exist; its members are then not listed.
		IContainer assetsFolder = project.getFolder("assets");
		gatherFolder(assetsFolder, assetsFolder, containers);
		return containers;
	}

	private static void gatherFolder(IContainer rootFolder, IContainer innerFolder, List<Target> containers)
	{
		// Pre-order: a folder is added before its subfolders, so the assets folder is element 0
		// and becomes the dialog's default choice.
		containers.add(new Target(rootFolder, innerFolder));

		if (!innerFolder.exists())
			return;

		IResource[] members;
		try
		{
			members = innerFolder.members();
		}
		catch (CoreException e)
		{
			throw new RuntimeException(e);
		}

		for (IResource member : members)
		{
			if (member instanceof IFolder)
				gatherFolder(rootFolder, (IFolder) member, containers);
		}
	}

	public static boolean isTMZFile(IPath filePath)
	{
		String lastSegment = filePath.lastSegment();
		if (lastSegment == null)
			return false;

		return isTMZFile(lastSegment);
	}

	static boolean isTMZFile(String filePath)
	{
		// Matches case-insensitively, so "Theme.TMZ" and "x.tmz.zip" both count.
		if (filePath.toLowerCase().endsWith(".tmz") || filePath.toLowerCase().endsWith(".tmz.zip")) //$NON-NLS-1$
			return true;
		else
			return false;
	}

	public static class Target
	{
		private final IContainer assetsFolder;

		private Target(IContainer rootFolder, IContainer assetsFolder)
		{
			IPath rootPath = rootFolder.getFullPath();
			IPath assetsPath = assetsFolder.getFullPath();
			// Checked only when Java assertions are enabled; only the inner folder is kept.
			assert rootPath.isPrefixOf(assetsPath);

			this.assetsFolder = assetsFolder;
		}

		public IContainer getAssetsFolder()
		{
			return assetsFolder;
		}
	}

}
