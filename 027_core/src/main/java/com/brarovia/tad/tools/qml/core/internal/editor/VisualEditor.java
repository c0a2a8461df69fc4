/*
 * Hosts a preview display inside the split view. createPartControl builds a root composite, then
 * asks the first registered extension whose class is an IVisualEditorFactory to create a display
 * for the split view's active context. Rendering results from the display, and the initial
 * validity check, reach registered listeners as integer status codes. When the active context
 * changes, the display is torn down and rebuilt later on the UI thread, after which the split view
 * is told the display changed.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.IVisualEditorFactory;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.statushandlers.StatusManager;

public class VisualEditor {
    /**
     * Receives status codes: 0 after a valid display is created, -2 when it is not valid, or the
     * code reported by the display when rendering finishes.
     */
    interface DisplayStatusChangeListener {
        void statusChanged(int status);
    };
    private final SplitViewComposite splitViewComposite;
    private Composite root;
    /**
     * Starts as the NULL display and becomes null after disposeVisualEditorDisplay, so callers
     * check for null.
     */
    private IVisualEditorDisplay display = IVisualEditorDisplay.NULL;
    private List<DisplayStatusChangeListener> listenerList = new LinkedList<DisplayStatusChangeListener>();

    VisualEditor(final SplitViewComposite splitViewComposite) {
        this.splitViewComposite = splitViewComposite;
    }

    public void createPartControl(final Composite parent) {
        root = new Composite(parent, SWT.NONE);
        root.setLayout(new FillLayout());

        createVisualEditorDisplay();
    }

    private void createVisualEditorDisplay() {
        // With hidePreview set, no display is built and no status is fired.
        final boolean hidePreview = QMLCorePlugin.getDefault().getPreferenceStore()
                .getBoolean("hidePreview");
        if (hidePreview) {
            return;
        }
        final IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor("com.brarovia.tad.tools.qml.core.editor.visual");
        try {
            for (IConfigurationElement element : config) {
                // Extensions are tried in registry order and the loop stops at the first factory,
                // so at most one display is created.
                final Object extension = element.createExecutableExtension("class");
                if (extension instanceof IVisualEditorFactory) {
                    final IVisualEditorFactory factory = (IVisualEditorFactory)extension;
                    // Each display gets its own child of root, which disposeVisualEditorDisplay
                    // removes through disposeAllChildren.
                    final Composite displayContainer = new Composite(root, SWT.NONE);
                    display = factory.create(displayContainer, splitViewComposite.getActiveContext());
                    display.addListener(new IVisualEditorDisplay.StatusListener() {
                        @Override
                        public void renderingFinished(int statusCode) {
                            fireStatusChange(statusCode);
                        }
                    });
                    break;
                }
            }
            // Reached even when no factory matched; the status then depends on the current
            // display, the NULL display or null.
            fireStatusChange(display != null && display.isValid() ? 0 : -2);
        } catch (CoreException e) {
            // A CoreException from creating an extension is logged and shown, and no status is
            // fired.
            StatusManager.getManager().handle(new Status(IStatus.WARNING, "com.brarovia.tad.tools.qml.core", "Visual editor is not available. See log for more details.", e), StatusManager.LOG | StatusManager.SHOW | StatusManager.BLOCK);
        }
    }

    private void disposeVisualEditorDisplay() {
        if (display != null) {
            display.dispose();
            display = null;
        }
        SWTUtil.disposeAllChildren(root);
    }

    private void fireStatusChange(int statusCode) {
        for (DisplayStatusChangeListener listener : listenerList) {
            listener.statusChanged(statusCode);
        }
    }

    /**
     * A listener added after createPartControl misses the initial status of the first display.
     */
    void addStatusListener(DisplayStatusChangeListener listener) {
        listenerList.add(listener);
    }

    IVisualEditorDisplay getDisplay() {
        return display;
    }

    public void setFocus() {
        if (display != null) {
            display.setFocus();
        }
    }

    /**
     * The display is disposed first and the listeners cleared before root is disposed, so no
     * status reaches listeners during teardown.
     */
    public void dispose() {
        disposeVisualEditorDisplay();
        listenerList.clear();
        // Child viewers will be disposed with the parent
        root.dispose();
    }

    public void saveState(final IMemento memento) {
    }

    public void doRestoreState(final IMemento memento) {

    }

    public void notifyActiveContextChanged() {
        if (root == null || root.isDisposed()) {
            return;
        }
        // Runs on the UI thread at a later time; the editor may be closed in between, hence the
        // second disposal check.
        root.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (root.isDisposed()) {
                    return;
                }
                disposeVisualEditorDisplay();
                createVisualEditorDisplay();
                splitViewComposite.notifyVisualEditorDisplayChanged();
            }
        });
    }

    /**
     * Forwards visibility so the display can react when its editor page is shown or hidden.
     */
    public void setIsEditorVisible(final boolean visible) {
        if (display != null) {
            display.editorVisibilityChanged(visible);
        }
    }
}
