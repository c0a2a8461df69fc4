package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Input file adapter for the {@link File}.
 */
public class FileStoreInputFile implements IInputFile {

   /**
    * The file may be null. Every method then returns null or false rather than throwing.
    */
   private final File file;
   private final IEditorInput editorInput;

   /**
    * FileStoreEditorInput wrapper to make working with FileStores simpler.
    * 
    * @param file - java.io.File.
    */
   FileStoreInputFile (File file) {
      this.file = file;
      // The editor input is built once at construction from the absolute path on the local file
      // system. A null file gives a null editor input.
      this.editorInput = resolveEditorInput();
   }

   public IProject getProject() {
      return null;
   }

   public URI getAssetURI() {
      return null;
   }

   /**
    * Checks if the wrapped {@link File} exists.
    * 
    * @return - <code>true</code> if the wrapped {@link File} exists, otherwise
    *         <code>false</code>.
    */
   public boolean exists() {
      if (file == null)
         return false;
      return file.exists();
   }

   /**
    * Resolves editor input.
    * 
    * @return {@link IEditorInput}.
    */
   private IEditorInput resolveEditorInput() {
      if (file == null) {
         return null;
      }

      IFileSystem fileSystem = EFS.getLocalFileSystem();
      IFileStore fileStore = fileSystem.getStore(new Path(file
            .getAbsolutePath()));
      // This wraps an EFS store, so the file can be opened in editors without being a workspace
      // resource. That is why getProject, getAssetURI and getWorkspaceFile return null.
      return new FileStoreEditorInput(fileStore);
   }

   /**
    * @return {@link IEditorInput}.
    */
   public IEditorInput getEditorInput() {
      return editorInput;
   }

   /**
    * Extracts absolute path of the wrapped file.
    * 
    * @return {@link IPath}.
    */
   public IPath getAbsolutePath() {
      if (file == null)
         return null;
      return new Path(file.getAbsolutePath());
   }

   /**
    * @return - <code>true</code> if this source references a resource in
    *         workspace; otherwise returns <code>false</code>.
    */
   public boolean isResource() {
      return false;
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.IInputFile#getWorkspaceFile()
    */
   public IFile getWorkspaceFile() {
      // this class accesses files that are not workspace resources
      return null;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      if (file == null) {
         return super.toString();
      }
      return file.getAbsolutePath();
   }
}
