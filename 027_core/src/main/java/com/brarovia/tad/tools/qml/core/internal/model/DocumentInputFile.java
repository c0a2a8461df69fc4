/*
 * Presents a bare IDocument as both an editor input and an input file with no workspace file,
 * project, absolute path or asset URI behind it. Each of these lookups returns null, exists
 * returns false, and the name and tooltip are empty strings. getAdapter is the way to reach the
 * text: it hands out either this instance or the wrapped document.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input file backed only by an {@link IDocument}.
 */
public class DocumentInputFile implements IEditorInput, IInputFile {

   private final IDocument document;

   public DocumentInputFile( IDocument document ) {
      this.document = document;
   }

   public IProject getProject() {
      return null;
   }

   public URI getAssetURI() {
      return null;
   }

   public IEditorInput getEditorInput() {
      return this;
   }

   @SuppressWarnings("unchecked")
   public Object getAdapter( Class adapter ) {
      if ( adapter != null ) {
         // isAssignableFrom is called on the requested class, so a request for IEditorInput or any
         // supertype of it, such as IAdaptable or Object, returns this instance. Because this test
         // runs first, asking for Object never yields the document.
         if ( adapter.isAssignableFrom( IEditorInput.class ) ) {
            return this;
         }
         else if ( adapter.isAssignableFrom( IDocument.class ) ) {
            // Reached for IDocument itself, or for a supertype of it that is not also a supertype
            // of IEditorInput.
            return document;
         }
      }
      return null;
   }

   public boolean exists() {
      return false;
   }

   public IPath getAbsolutePath() {
      return null;
   }

   /**
    * The hash is taken from the identity of the document, so it stays the same when the document
    * is edited.
    */
   @Override
   public int hashCode() {
      return System.identityHashCode( document );
   }

   public ImageDescriptor getImageDescriptor() {
      return ImageDescriptor.getMissingImageDescriptor();
   }

   public boolean isResource() {
      return false;
   }

   public String getName() {
      return "";
   }

   public IPersistableElement getPersistable() {
      return null;
   }

   public String getToolTipText() {
      return "";
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.IInputFile#getWorkspaceFile()
    */
   public IFile getWorkspaceFile() {
      return null;
   }
}
