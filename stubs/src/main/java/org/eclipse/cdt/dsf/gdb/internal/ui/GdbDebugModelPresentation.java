// Stand-in for Eclipse CDT DSF-GDB UI's presentation of the debug model org.eclipse.cdt.dsf.gdb:
// the editor input and editor of a stack frame's source file, as the source locator found it, so
// that the debug platform opens it at the frame's line; labels and images are the platform's.
package org.eclipse.cdt.dsf.gdb.internal.ui;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class GdbDebugModelPresentation implements IDebugModelPresentation {

	@Override
	public IEditorInput getEditorInput(Object element) {
		if (element instanceof IFile) {
			return new FileEditorInput((IFile) element);
		}
		if (element instanceof LocalFileStorage) {
			return new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(((LocalFileStorage) element).getFile()));
		}
		return null;
	}

	@Override
	public String getEditorId(IEditorInput input, Object element) {
		IEditorDescriptor editor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(input.getName());
		return editor != null ? editor.getId() : "org.eclipse.ui.DefaultTextEditor"; //$NON-NLS-1$
	}

	@Override
	public Image getImage(Object element) {
		return null;
	}

	@Override
	public String getText(Object element) {
		return null;
	}

	@Override
	public void setAttribute(String attribute, Object value) {
	}

	@Override
	public void computeDetail(IValue value, IValueDetailListener listener) {
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void dispose() {
	}
}
