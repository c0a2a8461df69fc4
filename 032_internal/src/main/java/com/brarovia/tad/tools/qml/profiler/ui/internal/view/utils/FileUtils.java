package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

import com.brarovia.tad.tools.qml.profiler.ui.internal.ErrorCodes;
import com.brarovia.tad.tools.qml.profiler.ui.internal.Log;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanTypeId;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * File Helper.
 * 
 */
public class FileUtils {
	/** asset constant name. */
	private static final String ASSETS_DIR = "assets"; //$NON-NLS-1$

	/**
	 * Constructor (hide default constructor)
	 */
	private FileUtils() {
		throw new AssertionError();
	}

	/**
	 * Get project by name
	 * 
	 * @param projectName
	 *            Name of the project
	 * @return the project if exist else null
	 */
	public static IProject getProject(final String projectName) {
		final IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (final IProject project : projects) {
			// projectName must not be null; names are compared exactly and case-sensitively.
			if (projectName.compareTo(project.getName()) == 0) {
				return project;
			}
		}

		return null;
	}

	/**
	 * Extract from the asset URL the filename relative to the project root directory.
	 * 
	 * @param filename
	 *            The asset filename to process.
	 * @return The filename relative to the first _assets_ dir found. The filename stays unchanged if no
	 *         "assets" directory can be found.
	 */
	public static String getFilenameRelativeToProjectDir(final String filename) {
		// Example: "app/native/assets/qml/main.qml" becomes "assets/qml/main.qml" joined with the
		// platform separator.
		final String fragments[] = filename.split("/"); //$NON-NLS-1$

		int i = 0;
		// If no "assets" fragment exists, i reaches the end and result stays empty, so the input
		// is returned unchanged.
		while ((i < fragments.length) && (fragments[i].compareTo(ASSETS_DIR) != 0)) {
			++i;
		}
		String result = ""; //$NON-NLS-1$
		for (int j = i; j < fragments.length; ++j) {
			// Empty fragments from leading, trailing or doubled slashes are skipped so no
			// separator is repeated.
			if (!fragments[j].isEmpty()) {
				if (!result.isEmpty()) {
					result += File.separator;
				}
				result += fragments[j];
			}
		}
		return (result.isEmpty() ? filename : result);
	}

	/**
	 * Open the location of the given span.
	 * 
	 * @param projectName
	 *            The asset location project name.
	 * @param uiaSelector
	 *            The UIA selector to resolve the span asset.
	 * @param event
	 *            The span event to open.
	 */
	public static void openSpanLocation(final String projectName, final String uiaSelector, final ProfilerEvent event) {
		// TODO move this helper class elsewhere
		// Try to get the project from its name
		final AssetUrlResolver resolver = AssetUrlResolver.getAssetUrlResolver(projectName, uiaSelector);
		// The resolver method has already logged why it returned null.
		if (resolver == null) {
			return;
		}

		String filename;
		ProfilerData profilerData = event.getType().getData();
		// Creating and compiling spans carry their asset URL in the detailed data; binding and
		// signal spans carry it in the location data.
		if ((profilerData.getType(ProfilerSpanTypeId.CREATING).hasDescent(event.getType()))
				|| (profilerData.getType(ProfilerSpanTypeId.COMPILING).hasDescent(event.getType()))) {

			final String assetUrl = event.getDetailedData();

			filename = resolver.resolveUrlToString(assetUrl);

			// An unchanged string means resolution failed, so the file is not opened.
			if (filename.equals(assetUrl)) {
				Log.warning("Could not open span location - Could not translate asset URL %s to filename", assetUrl); //$NON-NLS-1$
				return;
			}
		}
		else if ((profilerData.getType(ProfilerSpanTypeId.BINDING).hasDescent(event.getType()))
				|| (profilerData.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).hasDescent(event.getType()))) {

			final String assetUrl = event.getLocationData();

			filename = resolver.resolveUrlToString(assetUrl);
			if (filename.equals(assetUrl)) {
				Log.warning("Could not open span location - Could not translate asset URL %s to filename", assetUrl); //$NON-NLS-1$
				return;
			}
		}
		else if ((profilerData.getType(ProfilerSpanTypeId.IMAGE_LOADING).hasDescent(event.getType()))) {

			// Image paths are not resolved through the selectors; only the part from "assets"
			// onward is kept.
			filename = FileUtils.getFilenameRelativeToProjectDir(event.getLocationData());
		}
		else {
			Log.warning("Could not open span location - usuported event"); //$NON-NLS-1$
			return;
		}

		// Only binding and signal spans carry a source line; -1 means no line is revealed.
		final int lineNumber = (((profilerData.getType(ProfilerSpanTypeId.HANDLING_SIGNAL)).hasDescent(event.getType())) ||
				((profilerData.getType(ProfilerSpanTypeId.BINDING)).hasDescent(event.getType()))) ?
				event.getLocationLine() : -1;

		try {
			openFileInEditor(resolver.getProject(), filename, lineNumber);
		}
		catch (final Throwable exception) {
			// Notify the user in case of failure to open the file
			final String PLUGIN_ID = "com.brarovia.tad.tools.qml.profiler"; //$NON-NLS-1$

			final IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, ErrorCodes.RESOURCE_OPEN.ordinal(),
					String.format(Messages.FileUtils_Could_not_open_file, filename, projectName), exception);

			StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
		}
	}

	/**
	 * Open a file in the current active editor.
	 * 
	 * @param project
	 *            The project containing the file.
	 * @param filename
	 *            The file path to open.
	 * @param lineNumber
	 *            The line number to scroll to.
	 * @throws PartInitException
	 *             Raised if the eclipse editor cannot be created.
	 * @throws BadLocationException
	 *             The line number is invalid.
	 */
	public static void openFileInEditor(final IProject project, final String filename, final int lineNumber)
			throws PartInitException, BadLocationException {
		// filename is taken relative to the project; the file need not exist for the handle to be
		// created.
		final IFile fileToBeOpened = project.getFile(filename);

		final FileEditorInput input = new FileEditorInput(fileToBeOpened);
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final IEditorDescriptor editorDesc = PlatformUI.getWorkbench().getEditorRegistry()
				.getDefaultEditor(fileToBeOpened.getName());

		if (editorDesc == null) { // no default editor for this file type: nothing is opened
			return;
		}
		final IWorkbenchPage page = window.getActivePage();
		// The window and its active page are assumed to exist, so this must run on the UI thread
		// with a workbench window open.
		final IEditorPart editorPart = page.openEditor(input, editorDesc.getId());

		if ((lineNumber != -1) && (editorPart instanceof ITextEditor)) {
			final ITextEditor editor = (ITextEditor) editorPart;
			final IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());

			if (doc != null) {
				// lineNumber is one-based while getLineOffset is zero-based; an out-of-range line
				// throws BadLocationException.
				editor.selectAndReveal(doc.getLineOffset(lineNumber - 1), 0);
			}
		}
	}

}
