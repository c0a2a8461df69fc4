package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.editors.text.ILocationProviderExtension;

/**
 * Input file adapter for the {@link IEditorInput}.
 */
public class EditorInputFile implements IInputFile {

   private final IEditorInput input;
   private final IFile iFile;
   final private File file;

   /**
    * Constructor.
    * 
    * @param input - {@link IEditorInput}.
    */
   EditorInputFile (IEditorInput input) {
      // Input must be set first, because both resolvers read it. Both results are fixed once
      // construction ends, so later changes to the editor input are not reflected.
      this.input = input;
      this.iFile = resolveWorkspaceFile();
      this.file = resolveJavaIOFile();
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.IInputFile#getProject()
    */
   public IProject getProject() {
      if (iFile != null) {
         return iFile.getProject();
      } else {
         return null;
      }
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.IInputFile#getEditorInput()
    */
   public IEditorInput getEditorInput() {
      return input;
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.IInputFile#getAssetURI()
    */
   public URI getAssetURI() {
      IFile iFile = getWorkspaceFile();
      if ( iFile != null ) {
         try {
            AssetResolver ar = UIAdaptability.get( iFile.getProject() );
            return ar.getAssetURI( iFile );
         }
         catch( CoreException e ) {
            QMLCorePlugin.error( e );
         }
      }

      return null;
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.IInputFile#exists()
    */
   public boolean exists() {
      // The workspace file takes precedence over the file-system file. False is returned only when
      // neither one could be resolved.
      IFile iFile = getWorkspaceFile();
      if (iFile != null)
         return iFile.exists();

      File file = getJavaIOFile();
      if (file != null)
         return file.exists();

      // silently return false when no file was found
      return false;
   }

   /**
    * @return {@link IFile} resolved for this input file or {@code null} if file
    *         could not be resolved.
    */
   private IFile resolveWorkspaceFile() {
      if (input != null) {
         IAdaptable adaptable = this.input;
         return (IFile)adaptable.getAdapter(IFile.class);
      }
      return null;
   }

   /**
    * @return {@link File} resolved for this input file or {@code null} if file
    *         could not be resolved.
    */
   private File resolveJavaIOFile() {
      if (input == null)
         return null;

      ILocationProvider provider = (ILocationProvider)this.input
            .getAdapter(ILocationProvider.class);
      // A URI from the location provider extension is preferred over getPath, because it is
      // converted directly to a local file.
      if (provider instanceof ILocationProviderExtension) {
         URI uri = ((ILocationProviderExtension)provider).getURI(input);
         if (uri != null) {
            return URIUtil.toPath(uri).toFile();
         }
      }
      // A provider that is not an extension, or one whose URI is null, falls back to getPath when
      // the provider exists.
      if (provider == null)
         return null;

      IPath path = provider.getPath(this.input);
      if (path != null) {
         return provider.getPath(this.input).toFile();
      }
      return null;
   }

   /**
    * @return {@link File} resolved for this input file or {@code null} if file
    *         could not be resolved.
    */
   private File getJavaIOFile() {
      return file;
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.IInputFile#getAbsolutePath()
    */
   public IPath getAbsolutePath() {
      if (input == null) {
         return null;
      }

      IFile iFile = getWorkspaceFile();
      // A workspace file's location may itself be null, for example for a file with no local
      // location, and is returned as it is without trying the file-system file.
      if (iFile != null)
         return iFile.getLocation();

      File file = getJavaIOFile();
      if (file != null) {
         return new Path(file.getAbsolutePath());
      } else {
         return null;
      }
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.IInputFile#isResource()
    */
   public boolean isResource() {
      if (input == null) {
         return false;
      }
      IFile iFile = getWorkspaceFile();
      if (iFile != null) {
         return true;
      }
      return false;
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.IInputFile#getWorkspaceFile()
    */
   public IFile getWorkspaceFile() {
      return iFile;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      if (input != null) {
         IFile iFile = getWorkspaceFile();
         if (iFile != null) {
            IPath loc = iFile.getLocation();
            // A workspace file without a local location prints as the text "null" and does not
            // fall through to the file-system path.
            return loc != null ? loc.toOSString() : "null";
         }

         File file = getJavaIOFile();
         if (file != null) {
            return file.getAbsolutePath();
         }
      }

      return super.toString();
   }
}
