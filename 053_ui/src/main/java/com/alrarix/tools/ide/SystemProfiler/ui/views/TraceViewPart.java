package com.alrarix.tools.ide.SystemProfiler.ui.views;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.ui.SystemProfilerUIPlugin;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.ITimelineEditor;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.SystemProfilerEditor;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.SystemProfilerEditorUIModel;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * A view of trace statistics. The current editor is the trace editor last activated; the target
 * editor is the one the view's content was taken from, set when the view refreshes. The view is
 * told when either changes, and loses its target when that editor closes.
 */
public abstract class TraceViewPart extends ViewPart {
	/** The view follows the trace editors of its page. */
	public static final int TRACE_VIEW_TYPE_EDITOR = 1;

	/**
	 * Set by part activation, or from the page's active editor when following starts; null when
	 * that editor closes.
	 */
	SystemProfilerEditor fCurrentEditor;
	/**
	 * Set only through setTargetEditor; may be the same editor as fCurrentEditor, and closing it
	 * clears both.
	 */
	SystemProfilerEditor fTargetEditor;

	final IPartListener2 fPartListener = new IPartListener2() {
		public void partActivated(IWorkbenchPartReference ref) {
			IWorkbenchPart part = ref.getPart(false);
			// Activating any other part, such as this view, leaves the current editor as it is.
			// Re-activating the same editor tells no one.
			if (part instanceof SystemProfilerEditor && part != fCurrentEditor) {
				fCurrentEditor = (SystemProfilerEditor) part;
				currentEditorChanged(fCurrentEditor);
			}
		}

		public void partClosed(IWorkbenchPartReference ref) {
			IWorkbenchPart part = ref.getPart(false);
			// This view closing: the listener removes itself and there is nothing else to clear.
			if (part == TraceViewPart.this) {
				getSite().getPage().removePartListener(this);
				return;
			}
			// Both checks run because one editor can be current and target at once.
			if (part == fCurrentEditor) {
				fCurrentEditor = null;
				currentEditorChanged(null);
			}
			if (part == fTargetEditor)
				setTargetEditor(null);
		}
	};

	/**
	 * @return the composite to put the view's controls in, laid out by grid data
	 */
	protected Composite createViewContents(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		return new Composite(parent, SWT.NONE);
	}

	/**
	 * Starts following the trace editors (TRACE_VIEW_TYPE_EDITOR), taking the active one as the
	 * current editor. Called once the view's controls and actions exist.
	 */
	protected void setTraceViewType(int type) {
		if (type != TRACE_VIEW_TYPE_EDITOR)
			return;
		getSite().getPage().addPartListener(fPartListener);
		// If the active editor is not a trace editor, the current editor is left as it is (null at
		// first). Subclasses are told either way, so they can show their starting state.
		if (getSite().getPage().getActiveEditor() instanceof SystemProfilerEditor)
			fCurrentEditor = (SystemProfilerEditor) getSite().getPage().getActiveEditor();
		currentEditorChanged(fCurrentEditor);
	}

	public SystemProfilerEditor getCurrentEditor() {
		return fCurrentEditor;
	}

	public SystemProfilerEditor getTargetEditor() {
		return fTargetEditor;
	}

	public void setTargetEditor(SystemProfilerEditor editor) {
		// Setting the same editor again sends no notice and leaves the description unchanged.
		if (editor == fTargetEditor)
			return;
		fTargetEditor = editor;
		targetEditorChanged(editor);
		updateContentDescription();
	}

	public ITimelineEditor getTargetTimelineEditor() {
		return fTargetEditor;
	}

	public ITraceEventProvider getTargetTraceEventProvider() {
		return fTargetEditor != null ? fTargetEditor.getEventProvider() : null;
	}

	public SystemProfilerEditorUIModel getTargetUIModel() {
		return fTargetEditor != null ? fTargetEditor.getUIModel() : null;
	}

	/** Shows which trace the content is from, and the view's details of it. */
	protected void updateContentDescription() {
		// With no target the description is empty. Otherwise it is e.g. "trace1: " followed by the
		// view's details.
		setContentDescription(fTargetEditor == null ? "" : fTargetEditor.getPartName() + ": " + getExtraContentDetails());
	}

	/** @return what the view says about its content besides the trace's name */
	protected String getExtraContentDetails() {
		return "";
	}

	protected void currentEditorChanged(SystemProfilerEditor newCurrentEditor) {
	}

	protected void targetEditorChanged(SystemProfilerEditor newTargetEditor) {
	}

	/**
	 * Runs the worker in a job, then the updater in the UI thread unless the view is gone.
	 */
	protected void runRefreshJob(final IRunnableWithProgress worker, final Runnable updater) {
		final Display display = getSite().getShell().getDisplay();
		Job job = new Job(getTitle()) {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					worker.run(monitor);
				} catch (InvocationTargetException e) {
					return new Status(IStatus.ERROR, SystemProfilerUIPlugin.PLUGIN_ID, "Gathering statistics failed", e.getCause());
				} catch (InterruptedException e) {
					return Status.CANCEL_STATUS;
				} finally {
					// In finally, so the updater also runs after a failure or a cancel. It runs
					// later on the UI thread, by which time the view may be closed; the check
					// skips it then.
					display.asyncExec(() -> {
						if (!getSite().getShell().isDisposed() && getSite().getPage().findViewReference(getViewSite().getId()) != null)
							updater.run();
					});
				}
				// Reached only when the worker returned normally.
				return Status.OK_STATUS;
			}
		};
		// With the site's progress service the view shows itself busy while the job runs.
		IWorkbenchSiteProgressService service = getSite().getAdapter(IWorkbenchSiteProgressService.class);
		if (service != null)
			service.schedule(job, 0, true);
		else
			job.schedule();
	}

	public void dispose() {
		// Removed here too in case the view is disposed without passing through partClosed.
		getSite().getPage().removePartListener(fPartListener);
		super.dispose();
	}
}
