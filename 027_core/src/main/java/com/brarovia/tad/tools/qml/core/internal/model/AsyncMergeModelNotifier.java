package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Asynchronously sends events to listeners. Before the listeners are notified
 * of the changes, the modelchange events are queued and merged so that one
 * consolidated change is reported per context.
 * 
 */
public abstract class AsyncMergeModelNotifier extends ModelNotifier {

	private final Object sync = new Object();
	/**
	 * Guarded by sync. It holds at most one pending merged task per context, and a context's
	 * presence in the map means a runnable for it has been scheduled.
	 */
	private final Map<IQMLModelContext, Task> taskMap = new LinkedHashMap<IQMLModelContext, Task>(
			1);

	/** Helper class for Notifier of consolidated events */
	private final class TaskRunnable implements Runnable {

		private final AsyncMergeModelNotifier notifier;
		private final IQMLModelContext context;

		public TaskRunnable(AsyncMergeModelNotifier notifier,
				IQMLModelContext context) {

			this.notifier = notifier;
			this.context = context;
		}

		public void run() {
			// Keeps draining, because new events for the context can arrive while listeners run;
			// those create a fresh task without scheduling another runnable only while the old one
			// is still in the map.
			while (notifier != null) {

				if (notifier.discardFireEvent()) {
					break;
				}

				final Task task;
				synchronized (sync) {
					// The task is removed under the lock, so later events start a new task and no
					// event is merged into one already being delivered.
					task = taskMap.remove(context);
					if (task == null)
						break;
				}

				// Listeners run under the context's read access. A throwing listener is logged and
				// does not stop the others.
				task.getContext().readAccess(new Runnable() {

					public void run() {
						for (IModelListener listener : task.getListeners()) {
							try {
								listener.modelChanged(task);
							} catch (Exception ex) {
								QMLCorePlugin.warning(ex);
							}
						}
					}

				});
			}
		}
	}

	/**
	 * The model change event which we notfy the listeners of. Model changes are
	 * consolidated so that only one holds the effective changes.
	 */
	private static final class Task implements IModelChangeEvent {

		private final IQMLModelContext context;
		private final Set<IFlag> dirtyFlags;
		private final Set<IModelListener> listeners;

		public Task(IModelChangeEvent event,
				Collection<IModelListener> listeners) {

			this.context = event.getContext();
			// Flags and listeners are copied into sets so later merges never change the caller's
			// collections, and duplicates collapse.
			this.dirtyFlags = new HashSet<IFlag>(event.getDirtyFlagSet());
			this.listeners = new HashSet<IModelListener>(listeners);
		}

		/** Add latest changes to the current event changes. */
		void addTask(IModelChangeEvent event,
				Collection<IModelListener> listeners) {

			this.dirtyFlags.addAll(event.getDirtyFlagSet());
			this.listeners.addAll(listeners);
		}

		public Set<IModelListener> getListeners() {
			return listeners;
		}

		public IQMLModelContext getContext() {
			return context;
		}

		public Set<IFlag> getDirtyFlagSet() {
			return dirtyFlags;
		}

		public boolean isDirty(IFlag flag) {
			return dirtyFlags.contains(flag);
		}

		public boolean isUpdateChange() {
			return ModelChangeTracker.isUpdateChange(this);
		}

		public boolean isSelectionOnly() {
			return ModelChangeTracker.isSelectionOnly(this);
		}

		public boolean isSemanticChange() {
			return ModelChangeTracker.isSemanticChange(this);
		}
	}

	/** Constructor */
	protected AsyncMergeModelNotifier() {
	}

	@Override
	public void fireEvent(IModelChangeEvent event,
			Collection<IModelListener> listeners) {

		if (discardFireEvent()) {
			return;
		}

		synchronized (sync) {
			IQMLModelContext c = event.getContext();
			Task task = taskMap.get(c);
			// Merges into the pending task for this context. A runnable is scheduled only when a
			// new task is created, so each pending task has exactly one runnable.
			if (task != null) {
				task.addTask(event, listeners);
			} else {
				task = new Task(event, listeners);
				taskMap.put(c, task);
				asyncExec(new TaskRunnable(this, c));
			}
		}
	}

	/**
	 * Check if notifier should discard the given event and also should stop
	 * executing the event notifications already in progress.
	 */
	protected abstract boolean discardFireEvent();

	/** Run the given runnable asynchronously. */
	protected abstract void asyncExec(Runnable runnable);
}
