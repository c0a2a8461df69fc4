/*
 * Delivers model change events to listeners asynchronously and skips selection-only events. Each
 * other event becomes a task on a single-thread executor whose one-slot queue discards the oldest
 * pending task, so under a burst only the newest waiting event survives. The worker passes the
 * task to the canvas accessor's synchronousExec; the task then notifies listeners in turn through
 * a NotificationBatch under the model's read access. shutdown stops the executor and logs how many
 * tasks were scheduled and how many completed.
 */
package com.brarovia.tad.tools.qml.sim;

import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

final class NonSelectionDeferredNotifier extends ModelNotifier {
	private static final Logger logger = Logger.getLogger("simulator.preview");

	/**
	 * One worker thread, one queue slot, DiscardOldestPolicy. With A running and B queued, a new
	 * event C evicts B and takes its slot.
	 */
	private final ThreadPoolExecutor executor;
	private final SimpleQMLPreview.CanvasAccessorDelegate canvas;

	public NonSelectionDeferredNotifier(SimpleQMLPreview.CanvasAccessorDelegate canvas) {
		this.canvas = canvas;

		// Schedule one update at the time
		this.executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1, false), Executors.defaultThreadFactory(),
				new ThreadPoolExecutor.DiscardOldestPolicy());

		// Starts the only worker now, so it is already waiting when the first event arrives. As a
		// core thread it is not subject to the 5-second keep-alive.
		executor.prestartCoreThread();

	}

	/**
	 * An id is taken whenever a runnable is built, including for selection-only events that are
	 * never scheduled, so logged ids can skip numbers.
	 */
	private final AtomicLong counter = new AtomicLong(0L);

	/**
	 * Returns at once; listeners are notified later on another thread, and selection-only events
	 * are dropped.
	 */
	public void fireEvent(final IModelChangeEvent event, final Collection<IModelListener> listeners) {
		final Runnable runnable = new Runnable() {
			private final long id = counter.getAndIncrement();

			@Override
			public void run() {
				logger.fine("--- Running: " + toString() + " ---");
				long start = System.nanoTime();
				// notify listeners under read access
				IModel model = event.getContext().getModel();
				// Listeners are wrapped as unmodifiable, and the whole batch runs inside the
				// model's read access.
				model.getContext().readAccess(new NotificationBatch(event, Collections.unmodifiableCollection(listeners)));
				long length = System.nanoTime() - start;
				logger.fine(String.format("--- Done. (Took %,dns) ---%n", length));
			}

			@Override
			public String toString() {
				return String.format("Deferred update #%d", id);
			}
		};

		try {
			logger.fine(String.format("Event status: selection? %b; semantic? %b; content update? %b%n", event.isSelectionOnly(), event.isSemanticChange(),
					event.isUpdateChange()));
			if (!event.isSelectionOnly()) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						logger.fine("--- Scheduling task: " + runnable.toString());
						canvas.synchronousExec(runnable);
					}
				});
			}
		} catch (RejectedExecutionException rejection) {
			// ignore, this is acceptable
		} catch (Exception e) {
			logger.warning(String.format("Cannot defer event %s into rendering thread. %s%n", event, e.getMessage()));
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Checks read access first. An exception from the check or from any listener stops the
	 * remaining listeners in this batch and is printed.
	 */
	final static class NotificationBatch implements Runnable {
		private final IModelChangeEvent event;
		private final Collection<IModelListener> listeners;

		NotificationBatch(IModelChangeEvent event, Collection<IModelListener> listeners) {
			this.event = event;
			this.listeners = listeners;
		}

		@Override
		public void run() {
			try {
				event.getContext().assertReadAccess();
				for (IModelListener listener : listeners) {
					listener.modelChanged(event);
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * shutdownNow interrupts the worker and drops the queued task. R is completed divided by
	 * scheduled, as a percent; for example S 10 and C 8 give 80.00.
	 */
	void shutdown() {
		executor.shutdownNow();
		long scheduled = executor.getTaskCount();
		long completed = executor.getCompletedTaskCount();
		logger.info(String.format("Shutting down deferred notified for thread %s with following statistics: S: %d; C: %d; R: %.2f %n",
				Thread.currentThread().getName(), scheduled, completed, (completed * 1.0f / scheduled) * 100));
	}
}
