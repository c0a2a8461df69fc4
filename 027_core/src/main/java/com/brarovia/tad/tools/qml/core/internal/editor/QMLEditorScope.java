/*
 * Keeps one shared instance, created by attach and torn down by detach, that follows the active
 * page of the window that was active when it was created. Page activation moves its part listener
 * to the newly active page, so only one page reports at a time. When a part on that page becomes
 * visible or hidden, the state is forwarded if the part is a QMLEditor.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * QMLEditorScope notifies QML editors in the active page when they become visible or hidden
 */
final class QMLEditorScope implements IPageListener, IPartListener2
{
	private static QMLEditorScope editorScope = null;
	private final IWorkbenchWindow activeWindow;
	private IWorkbenchPage activePage;

	/**
	 * Synchronized with detach, so repeated attach calls keep a single instance and a second
	 * attach while attached does nothing.
	 */
	static synchronized void attach() {
		if (editorScope == null) {
			editorScope = new QMLEditorScope();
		}
	}
	
	static synchronized void detach() {
		if ( editorScope != null ) {
			editorScope.destroy();
			editorScope = null;
		}
	}

	QMLEditorScope() {
		// The window is fixed for the life of the instance, so pages of other windows are never
		// followed.
		activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		activeWindow.addPageListener(this);
		activePage = activeWindow.getActivePage();
		if ( activePage != null ) {
			activePage.addPartListener(this);
		}
	}

    public void pageActivated(IWorkbenchPage page) 
    {
		// Reactivating the current page changes nothing; otherwise the listener moves off the old
		// page first, so no page keeps a stale registration.
		if (activePage != page) {
			if (activePage != null) {
				activePage.removePartListener(this);
			}
			activePage = page;
			if (activePage != null) {
				activePage.addPartListener(this);
			}
		}
    }

    public void pageClosed(IWorkbenchPage page) {}
	public void pageOpened(IWorkbenchPage page) {}
	public void partActivated(IWorkbenchPartReference partRef) {}
	public void partBroughtToTop(IWorkbenchPartReference partRef) {}
	public void partClosed(IWorkbenchPartReference partRef) {}
	public void partDeactivated(IWorkbenchPartReference partRef) {}

	public void partHidden(IWorkbenchPartReference partRef)
    {
		// getPart(false) does not restore the part, so an uncreated part yields null, which
		// setIsVisible ignores because null is not a QMLEditor.
		setIsVisible(partRef.getPart(false), false);
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {}
	public void partOpened(IWorkbenchPartReference partRef) {}

	public void partVisible(IWorkbenchPartReference partRef)
    {
		setIsVisible(partRef.getPart(false), true);
	}

	private void setIsVisible(IWorkbenchPart part, boolean isVisible)
    {
		if (part instanceof QMLEditor)
        {
			((QMLEditor) part).setIsEditorVisible(isVisible);
		}
	}

	private void destroy()
	{
		// Undoes both registrations made by the constructor and pageActivated.
		if ( activePage != null ) {
			activePage.removePartListener(this);
			activePage = null;
		}
		activeWindow.removePageListener(this);
	}
}
