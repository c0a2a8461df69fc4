/*
 * Wraps a workspace IFile, which may be null, as an IInputFile. Every accessor checks for a null
 * file and then returns null or false instead of failing. The editor input is built once in the
 * constructor and reused afterwards. isResource reports true whether or not a file is present.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Input file wrapper.
 *
 */
public class ResourceInputFile implements IInputFile {

    private final IFile file;
    private final IEditorInput editorInput;

    ResourceInputFile(IFile file) {
        this.file = file;
        this.editorInput = resolveEditorInput();
    }

    public IProject getProject() {
        if (file == null) {
            return null;
        }
        return file.getProject();
    }

    public IEditorInput getEditorInput() {
        return editorInput;
    }

    private IEditorInput resolveEditorInput() {
        if (file == null) {
            return null;
        }
        return new FileEditorInput(file);
    }

    /**
     * Looks up the project's AssetResolver through UIAdaptability and asks it for the file's URI.
     * A CoreException is passed to QMLCorePlugin.error and null is returned rather than thrown.
     */
    public URI getAssetURI() {
        if (file == null) {
            return null;
        }
        final IProject project = file.getProject();
        try {
            final AssetResolver assetResolver = UIAdaptability.get(project);
            return assetResolver.getAssetURI(file);
        } catch (CoreException e) {
            QMLCorePlugin.error(e);
            return null;
        }
    }

    public boolean exists() {
        if (file == null) {
            return false;
        }
        return file.exists();
    }

    public IPath getAbsolutePath() {
        if (file == null) {
            return null;
        }
        return file.getLocation();
    }

    public boolean isResource() {
        // Returns true even for a null file; MasterModel relies on it to decide whether to pass
        // the workspace file to semantic analysis.
        return true;
    }

    public IFile getWorkspaceFile() {
        return file;
    }

    public String toString() {
        if (file == null) {
            return super.toString();
        }
        // Prints the file's OS-specific location, falling back to Object's identity string when
        // there is no file.
        return file.getLocation().toOSString();
    }

}
