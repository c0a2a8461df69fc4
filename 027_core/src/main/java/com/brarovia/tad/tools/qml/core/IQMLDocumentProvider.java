/*
 * Contract for the object that ties editor elements to documents and QML model contexts. Elements
 * are connected and disconnected, their documents fetched, and their content saved with an
 * overwrite choice. Global annotation model listeners can be added and removed, and shutdown is
 * also part of the contract.
 */
package com.brarovia.tad.tools.qml.core;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.ui.IEditorInput;

public interface IQMLDocumentProvider {

	public void shutdown();

	public void saveDocumentContent(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite)
			throws CoreException;

	public ILineTracker createLineTracker(Object element);

	public void addGlobalAnnotationModelListener(IAnnotationModelListener listener);

	public void removeGlobalAnnotationModelListener(IAnnotationModelListener listener);

	/**
	 * These four overloads look up a model context from an editor input, a workspace file, a plain
	 * java.io.File or an IInputFile.
	 */
	public IQMLModelContext getQMLModelContext(IEditorInput editorInput);

	public IQMLModelContext getQMLModelContext(IFile file);

	public IQMLModelContext getQMLModelContext(File file);

	public IQMLModelContext getQMLModelContext(IInputFile inputFile);

	public void connect(Object element) throws CoreException;

	public void disconnect(Object element);

	public IDocument getDocument(Object element);
}
