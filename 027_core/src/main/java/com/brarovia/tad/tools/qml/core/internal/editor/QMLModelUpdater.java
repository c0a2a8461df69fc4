/*
 * Keeps an editor's model in step with its text by listening to the source viewer for
 * input-document swaps, document edits and caret moves, and turning each into a delayed update.
 * Every trigger goes through scheduleUpdate, which (if the controller allows) captures a
 * TextSnapshot on the display thread, hands it to the controller, sets needUpdateFlag and restarts
 * a 200 ms background job. When the job fires it clears the flag and asks the controller to
 * rebuild from the last stored snapshot, so bursts of events collapse into one update. dispose
 * detaches every listener this class added and resets the stored snapshot to TextSnapshot.EMPTY.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class QMLModelUpdater implements ITextInputListener,
        IDocumentListener, SelectionListener, CaretListener{

	/**
	 * Callbacks the updater drives: assertDisplayThread guards snapshot capture, and
	 * shouldScheduleUpdate gates every trigger. setLastTextSnapshot stores a snapshot on the
	 * display thread, and invokeUpdateFromLastTextSnapshot is called later from the background job
	 * to act on whichever snapshot was stored last.
	 */
	protected interface IModelUpdaterController {

		public void assertDisplayThread();
		public boolean shouldScheduleUpdate();
		public void setLastTextSnapshot(TextSnapshot snapshot);
		public void invokeUpdateFromLastTextSnapshot();

	}

	/**
	 * Current input document, swapped atomically by inputDocumentChanged and dispose so the value
	 * being replaced comes back from the same step, telling them which document to unhook.
	 */
	private final AtomicReference<IDocument> document = new AtomicReference<IDocument>();
	private final IModelUpdaterController controller;
	private final Job validationJob;
	private final ISourceViewer sourceViewer;
	/**
	 * Set by each scheduled trigger and cleared by the job's getAndSet(false), so a job run only
	 * updates when a change was recorded since the previous run.
	 */
	private final AtomicBoolean needUpdateFlag = new AtomicBoolean(false);

	protected QMLModelUpdater(final IModelUpdaterController controller,
			final ISourceViewer sourceViewer) {
		super();
		this.controller = controller;
		validationJob = new QMLModelUpdater.ValidationJob();
		this.sourceViewer = sourceViewer;
		this.sourceViewer.addTextInputListener(this);
		this.sourceViewer.getTextWidget().addCaretListener( this );
		this.sourceViewer.getTextWidget().addSelectionListener(this);
		// Attaches to the document already shown; with no document (null to null)
		// inputDocumentChanged returns early and nothing is scheduled.
		inputDocumentChanged(null, sourceViewer.getDocument());
	}

	public void dispose() {
		final IDocument oldDocument = document.getAndSet( null );
		if (oldDocument != null) {
			oldDocument.removeDocumentListener(this);
		}

		final StyledText textWidget = sourceViewer.getTextWidget();
		if (textWidget != null) {
			textWidget.removeCaretListener( this );
			textWidget.removeSelectionListener(this);
		}
		sourceViewer.removeTextInputListener(this);

		controller.setLastTextSnapshot(TextSnapshot.EMPTY);
		// disable and cancel validation
		needUpdateFlag.set(true);
		validationJob.cancel();
	}

	public IDocument getDocument() {
		return document.get();
	}

	public TextSnapshot updateDocumentTextSnapshot() {
		controller.assertDisplayThread();

		final TextSnapshot actualSnapshot = TextSnapshot
		                .createTextSnapshot( sourceViewer, getDocument() );

		    controller.setLastTextSnapshot(actualSnapshot);
		    return actualSnapshot;
	}

	@Override
	public void inputDocumentAboutToBeChanged(final IDocument oldInput,
	                final IDocument newInput) {
		// no-op
	}

	@Override
	public void inputDocumentChanged(final IDocument oldInput,
	                final IDocument input) {
		final IDocument oldDocument = document.getAndSet(input);
		// Setting the same document again returns here, so the listener is not registered twice
		// and no update is scheduled.
		if (oldDocument == input) {
			return;
		}
		if (oldDocument != null) {
			oldDocument.removeDocumentListener(this);
		}
		if (input != null) {
			input.addDocumentListener(this);
		}
		scheduleUpdate();
	}

	@Override
	public void documentAboutToBeChanged(final DocumentEvent event) {
		// no-op
	}

	@Override
	public void documentChanged( DocumentEvent e )
	{
	    scheduleUpdate();
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		// no-op
	}

	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
		// no-op
	}

	@Override
	public void caretMoved(final CaretEvent event) {
		scheduleUpdate();
	}

	/*
	 * Helpers
	 */
	private void scheduleUpdate() {
		if ( controller.shouldScheduleUpdate() )
		{
			// The snapshot is taken now, so the job later works from the state at this event
			// rather than the state when it fires.
			updateDocumentTextSnapshot();
			needUpdateFlag.set(true);
			// Cancel then schedule restarts the delay: with edits at 0, 150 and 300 ms the job
			// runs once, around 500 ms. If the job is already running, Eclipse runs it again after
			// the delay once it finishes.
			validationJob.cancel();

			final int delay = 200;
			validationJob.schedule(delay);
		}
	}

	private final class ValidationJob extends Job {

		public ValidationJob() {
			super("QML Model Update");
			setSystem(true);
			setPriority(Job.SHORT);
		}

		@Override
		protected IStatus run(final IProgressMonitor monitor) {

			// The flag is cleared before updating, so a change arriving during the update sets it
			// again and is handled by a later run. After an update the job schedules itself once
			// more; that run finds the flag cleared unless another change came in, and stops.
			if (needUpdateFlag.getAndSet(false)) {
				// With this option set, exceptions from the update escape run to the job
				// framework; otherwise they go to QMLCorePlugin.warning and the job still
				// reschedules.
				if ( QMLCoreOptions.OPTION_LOG_INTERNAL_ERRORS )
				{
					updateNow();
				}
				else
				{
					try {
						updateNow();
					} catch (Throwable t) {
						QMLCorePlugin.warning(t);
					}
				}
				// reschedule self with a small wait
				schedule(200);
			}

			return Status.OK_STATUS;
		}

		private void updateNow() {
	        controller
	                .invokeUpdateFromLastTextSnapshot();
		}
	}
}
