/*
 * Guards every access to a master model with per-thread access levels held in ThreadLocals, while
 * one shared monitor lets a single thread at a time run a read, an update or a write. A read can
 * first bring the model up to date with the controller's last text snapshot. A write first
 * updates, then runs the callable as an undoable controller operation, then runs analysis,
 * post-processing and validation. If the write fails, the text is restored and the model is
 * rebuilt. Each path records changes in a ModelChangeTracker and passes it to
 * masterModel.fireChanged when it ends. A per-thread flag logger can collect the flags checked by
 * assertReadAccessAndLog while it runs.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.model.IFlag;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.commands.ExecutionException;

/**
 * Callers must nest access calls on one thread only in the ways the switch statements below allow;
 * any other level change throws IllegalStateException.
 */
public class TransactionModel {
	private final MasterModel masterModel;
	/**
	 * Shared monitor for readAccess, update, writeAccess and the test hook, so callables on
	 * different threads never overlap.
	 */
	private final Object accessSync = new Object();
	private final ThreadLocal<AccessLevel> threadLevel = new ThreadLocal<AccessLevel>();
	/**
	 * The tracker that addDirty records into; it is installed only while an update or write body
	 * runs.
	 */
	private final ThreadLocal<ModelChangeTracker> tracker = new ThreadLocal<ModelChangeTracker>();
	private final ThreadLocal<Set<IFlag>> flagLogger = new ThreadLocal<Set<IFlag>>();
	/**
	 * Set to TRUE only while postProcessAfterWriteAccess runs, so that update() returns at once
	 * instead of failing on the READ_WRITE level.
	 */
	private final ThreadLocal<Boolean> isPostProcessingWriteAccess = new ThreadLocal<Boolean>();

	private static final String NULL_THREAD_LEVEL_MESSAGE = "Thread does not have any access"
			+ " - if stack-trace shows read/writeAccess() method call, then it means that you are"
			+ " working with elements from a model that it not the one that has been asked for"
			+ " read/writeAccess()."; //$NON-NLS-1$

	/**
	 * REGULAR_UPDATE is skipped when the text snapshot is unchanged, VALIDATION_UPDATE always
	 * runs, and FORCED_UPDATE always runs and is passed on as the force flag.
	 */
	static enum UpdateLevel {
		REGULAR_UPDATE, VALIDATION_UPDATE, FORCED_UPDATE
	}

	/**
	 * Each level includes the rights of the ones above it: READ only reads, READ_WRITE also
	 * writes, and READ_WRITE_UPDATE also updates.
	 */
	private static enum AccessLevel {
		READ(true, false, false),
		READ_WRITE(true, true, false),
		READ_WRITE_UPDATE(true, true, true);

		final boolean read;
		final boolean write;
		final boolean update;

		AccessLevel(boolean read, boolean write, boolean update) {
			this.read = read;
			this.write = write;
			this.update = update;
		}
	}

	TransactionModel(MasterModel masterModel) {
		this.masterModel = masterModel;
	}

	/**
	 * Unlike the assert methods, this returns false instead of throwing when no level is set.
	 */
	public boolean isInReadAccess() {
		AccessLevel level = threadLevel.get();
		if (level == null || !level.read) {
			return false;
		}
		return true;
	}

	void assertReadAccess() {
		AccessLevel level = threadLevel.get();
		if (level == null) {
			throw new IllegalStateException(NULL_THREAD_LEVEL_MESSAGE);
		}

		if (!level.read) {
			throw new IllegalStateException("Thread does not have read access"); //$NON-NLS-1$
		}
	}

	void assertWriteAccess() {
		AccessLevel level = threadLevel.get();
		if (level == null) {
			throw new IllegalStateException(NULL_THREAD_LEVEL_MESSAGE);
		}

		if (!level.write) {
			throw new IllegalStateException("Thread does not have write access"); //$NON-NLS-1$
		}
	}

	void assertUpdateAccess() {
		AccessLevel level = threadLevel.get();
		if (level == null) {
			throw new IllegalStateException(NULL_THREAD_LEVEL_MESSAGE);
		}

		if (!level.update) {
			throw new IllegalStateException("Thread does not have update access"); //$NON-NLS-1$
		}
	}

	<V> V readAccess(final boolean updateFirst, final Callable<V> callable) {
		// Holding the monitor for the whole callable blocks updates and writes from other threads
		// until the read ends.
		synchronized (accessSync) {
			AccessLevel level = threadLevel.get();
			if (level == null) {
				// With updateFirst, the model is synced to the last text snapshot before the read;
				// listeners are notified even if that update throws.
				if (updateFirst) {
					if (QMLCoreOptions.DEBUG_MODEL_ACCESS) {
						QMLCorePlugin.noteWithThreadFromQMLCore("UPDATE-access for READ-in-sync",
								QMLCoreOptions.DEBUG_MODEL_ACCESS_THREAD);
					}

					ModelChangeTracker tracker = masterModel.createTracker();
					try {
						updateCore(masterModel.controller.getLastTextSnapshot(), UpdateLevel.REGULAR_UPDATE, tracker);
					}
					finally {
						masterModel.fireChanged(tracker);
					}
				}

				try {
					if (QMLCoreOptions.DEBUG_MODEL_ACCESS) {
						QMLCorePlugin.noteWithThreadFromQMLCore("READ-access", QMLCoreOptions.DEBUG_MODEL_ACCESS_THREAD);
					}

					// Give read-access during read-call.
					threadLevel.set(AccessLevel.READ);
					// Checked exceptions from the callable are wrapped by QMLCorePlugin.error; the
					// level and flag logger are cleared in the finally either way.
					try {
						return callable.call();
					}
					catch (Exception e) {
						throw QMLCorePlugin.error(e);
					}
				}
				finally {
					resetFlagLogger();
					threadLevel.remove();
				}
			}

			// Only a thread already in READ gets here without changing its level, so the nested
			// callable runs under the outer read.
			switch (level) {
			case READ:
				// When callable is executed, further nested read-calls do not call readAccess()
				// again, thus we get here when the previous read-lock is still in place.
				// We just fall through and execute the callable.
				break;
			case READ_WRITE:
			case READ_WRITE_UPDATE:
				// The current thread has the model currently in write/update
				// mode, and needs to do a read call.
				// However, we do not allow switching to read mode from write
				// mode automatically.
				throw new IllegalStateException("Cannot switch to read access from: " + level); //$NON-NLS-1$
			default:
				throw new IllegalStateException("Unknown AccessLevel: " + level); //$NON-NLS-1$
			}

			try {
				return callable.call();
			}
			catch (Exception e) {
				throw QMLCorePlugin.error(e);
			}
		}
	}

	/**
	 * Returns true when the thread has no level or only READ, so a separate update must be
	 * scheduled; inside a write it returns false, because writeAccess runs its own analysis after
	 * the callable.
	 */
	boolean shouldScheduleUpdate() {
		AccessLevel level = threadLevel.get();
		if (level == null || !level.write) {
			if (QMLCoreOptions.DEBUG_MODEL_ACCESS) {
				QMLCorePlugin.noteWithThreadFromQMLCore("SCHEDULING for update-access",
						QMLCoreOptions.DEBUG_MODEL_ACCESS_THREAD);
			}
			return true;
		}

		// The current threads has the model locked for writing.
		if (level.update) {
			// READ_WRITE_UPDATE means the thread is inside updateCore already.
			throw new IllegalStateException("Schedule-update should not be called from update-access"); //$NON-NLS-1$
		}

		if (QMLCoreOptions.DEBUG_MODEL_ACCESS) {
			QMLCorePlugin.note("Skipping SCHEDULE for update-access");
		}
		return false;
	}

	/**
	 * With allowReadOrWrite, a thread holding READ or READ_WRITE may update in place; every other
	 * held level throws, and a thread with no level may always update.
	 */
	void update(UpdateLevel updateLevel, boolean allowReadOrWrite) {
		synchronized (accessSync) {
			// Update requests made during postProcessAfterWriteAccess are dropped silently.
			if (Boolean.TRUE.equals(isPostProcessingWriteAccess.get())) {
				return;
			}
			AccessLevel level = threadLevel.get();
			// An existing read or read/write access may only be updated when allowReadOrWrite is set.
			if (level != null && (!allowReadOrWrite || (level != AccessLevel.READ && level != AccessLevel.READ_WRITE))) {
				switch (level) {
				case READ:
				case READ_WRITE:
					// The current thread has the model currently in read/write mode,
					// but wants to switch to update-mode.
					// However, we do not allow switching to update mode from read/write
					// mode automatically.
					throw new IllegalStateException("Cannot switch to update access from: " + level); //$NON-NLS-1$
				case READ_WRITE_UPDATE:
					throw new IllegalStateException("Nested update access is not supported"); //$NON-NLS-1$
				default:
					throw new IllegalStateException("Unknown AccessLevel: " + level); //$NON-NLS-1$
				}
			}

			try {
				if (QMLCoreOptions.DEBUG_MODEL_ACCESS) {
					QMLCorePlugin.noteWithThreadFromQMLCore("UPDATE-access", QMLCoreOptions.DEBUG_MODEL_ACCESS_THREAD);
				}
				ModelChangeTracker tracker = masterModel.createTracker();
				try {
					updateCore(masterModel.controller.getLastTextSnapshot(), updateLevel, tracker);
				}
				finally {
					// The level is cleared before listeners are notified, and the outer finally
					// then puts back the level held on entry, which may be null.
					threadLevel.remove();
					masterModel.fireChanged(tracker);
				}

			}
			finally {
				// Set back previous level if it was present.
				threadLevel.set(level);
			}
		}
	}

	/**
	 * Runs the text, syntax and semantic update as READ_WRITE_UPDATE with the given tracker, then
	 * validation as READ if the update asks for it, and finally restores the caller's level and
	 * tracker.
	 */
	private void updateCore(TextSnapshot newTextSnapshot, UpdateLevel updateLevel, ModelChangeTracker tracker) {
		// Only a REGULAR_UPDATE with an unchanged snapshot is skipped, so a forced recovery in
		// writeAccess always rebuilds.
		if (shouldSkipUpdateCore(newTextSnapshot) && (updateLevel == UpdateLevel.REGULAR_UPDATE)) {
			return;
		}

		AccessLevel previousThreadLevel = threadLevel.get();
		ModelChangeTracker previousModelChangeTracker = this.tracker.get();
		try {
			boolean invokeValidation = false;
			try {
				threadLevel.set(AccessLevel.READ_WRITE_UPDATE);
				this.tracker.set(tracker);

				invokeValidation = masterModel.updateTextSyntaxSemantic((updateLevel == UpdateLevel.FORCED_UPDATE), newTextSnapshot);
				masterModel.postProcessAfterUpdateAccess();
			}
			catch (Exception e) {
				throw QMLCorePlugin.error(e);
			}
			finally {
				resetFlagLogger();
				this.tracker.remove();
			}

			// Validation runs under READ, so it can read the updated model but assertWriteAccess
			// fails inside it.
			if (invokeValidation) {
				threadLevel.set(AccessLevel.READ);
				masterModel.validateInSyncTextASTSemantic();
			}
		}
		finally {
			// A null previous value is removed rather than set, so no stale entry remains for the
			// thread.
			if (previousThreadLevel != null) {
				threadLevel.set(previousThreadLevel);
			}
			else {
				threadLevel.remove();
			}

			if (previousModelChangeTracker != null) {
				this.tracker.set(previousModelChangeTracker);
			}
			else {
				this.tracker.remove();
			}
		}
	}

	private boolean shouldSkipUpdateCore(TextSnapshot newTextSnapshot) {
		if (masterModel.equalsCurrentTextSnapshot(newTextSnapshot)) {
			if (QMLCoreOptions.DEBUG_MODEL_ACCESS) {
				QMLCorePlugin.note("Skipping UPDATE since there is no change recognized in text");
			}
			return true;
		}
		return false;
	}

	// Only used by unit tests
	public void internalTestHookUpdateAccess(ModelChangeTracker tracker, Runnable runnable) {
		// Gives the runnable update rights and the given tracker without any text update, then
		// restores both.
		synchronized (accessSync) {
			AccessLevel previousAccessLevel = threadLevel.get();
			try {
				threadLevel.set(AccessLevel.READ_WRITE_UPDATE);

				ModelChangeTracker previousModelChangeTracker = this.tracker.get();
				try {
					this.tracker.set(tracker);
					runnable.run();
				}
				finally {
					this.tracker.set(previousModelChangeTracker);
				}
			}
			finally {
				threadLevel.set(previousAccessLevel);
			}
		}
	}

	<V> V writeAccess(String undoDisplayName, final Callable<V> callable) {
		// Requires that the thread holds no level and that it is the display thread.
		synchronized (accessSync) {
			AccessLevel level = threadLevel.get();
			if (level != null) {
				switch (level) {
				case READ:
				case READ_WRITE_UPDATE:
					throw new IllegalStateException("Cannot switch to write access from: " + level); //$NON-NLS-1$
				case READ_WRITE:
					throw new IllegalStateException("Nested write access is not supported"); //$NON-NLS-1$
				default:
					throw new IllegalStateException("Unknown AccessLevel: " + level); //$NON-NLS-1$
				}
			}
			masterModel.controller.assertDisplayThread();

			ModelChangeTracker tracker = masterModel.createTracker();
			try {
				if (QMLCoreOptions.DEBUG_MODEL_ACCESS) {
					QMLCorePlugin.noteWithThreadFromQMLCore("UPDATE-access for WRITE-in-sync",
							QMLCoreOptions.DEBUG_MODEL_ACCESS_THREAD);
				}

				// Do UPDATE to be able to do in-sync operations during WRITE.
				TextSnapshot lastTextSnapshot = masterModel.controller.getLastTextSnapshot();
				// The model is synced first so the callable works on a model that matches the
				// current text; lastTextSnapshot is also the recovery point if the write fails.
				updateCore(lastTextSnapshot, UpdateLevel.REGULAR_UPDATE, tracker);

				try {
					if (QMLCoreOptions.DEBUG_MODEL_ACCESS) {
						QMLCorePlugin.note("WRITE-access");
					}

					V result;
					try {
						threadLevel.set(AccessLevel.READ_WRITE);
						this.tracker.set(tracker);

						// The controller runs the callable as an operation under the undo label
						// undoDisplayName; ExecutionException from it is wrapped by
						// QMLCorePlugin.error.
						result = masterModel.controller.executeOperation(undoDisplayName, callable);

						masterModel.updateSementicAnalyzesAndValidation();
						masterModel.postProcessAfterUpdateAccess();
						
						try {
							// The flag makes update() return at once while write post-processing
							// runs on this thread.
							isPostProcessingWriteAccess.set(Boolean.TRUE);
							masterModel.postProcessAfterWriteAccess();
						}
						finally {
							isPostProcessingWriteAccess.remove();
						}
					}
					catch (ExecutionException e) {
						throw QMLCorePlugin.error(e);
					}
					finally {
						resetFlagLogger();
						this.tracker.remove();
					}

					// Validation is skipped when the tracker recorded only selection changes.
					if (!tracker.isSelectionOnly()) {
						threadLevel.set(AccessLevel.READ);
						if (QMLCoreOptions.DEBUG_MODEL_ACCESS) {
							QMLCorePlugin.note("READ-access for validation of changes in WRITE");
						}

						masterModel.validateInSyncTextASTSemantic();
					}
					return result;
				}
				catch (Exception e) {
					// For example, if the callable throws after editing the text, the error report
					// is built against the pre-write snapshot, the document text is put back to
					// it, and a FORCED_UPDATE rebuilds the model from it before the fatal error is
					// thrown.
					resetFlagLogger();

					threadLevel.set(AccessLevel.READ);

					/*
					 * Recover model from text in current snapshot. This is to make sure the model and the document
					 * have the same text.
					 */
					String errorReport = masterModel.createErrorReport("RECOVERing from error during write-access:\n",
							lastTextSnapshot, tracker);
					masterModel.controller.recoverTextTo(lastTextSnapshot);

					updateCore(lastTextSnapshot, UpdateLevel.FORCED_UPDATE, tracker);
					throw QMLCorePlugin.fatalError(errorReport, e);
				}
			}
			finally {
				// Listeners get one notification per write, with a tracker holding changes from
				// the sync update, the write and any recovery.
				resetFlagLogger();
				threadLevel.remove();
				masterModel.fireChanged(tracker);
			}
		}
	}

	/**
	 * Requires write access and an installed tracker, which only the update and write bodies and
	 * the test hook provide.
	 */
	void addDirty(IFlag flag) {
		assertWriteAccess();
		ModelChangeTracker tracker = this.tracker.get();
		if (tracker == null) {
			throw new IllegalStateException("No ModelChangeTracker installed for current thread"); //$NON-NLS-1$
		}
		tracker.addDirty(flag);
	}

	/**
	 * The flag is recorded only while a logger is started on this thread; otherwise this is just a
	 * read check.
	 */
	void assertReadAccessAndLog(IFlag flag) {
		assertReadAccess();

		Set<IFlag> loggedFlagsSet = flagLogger.get();
		if ( loggedFlagsSet != null ) {
			loggedFlagsSet.add(flag);
		}
	}

	/**
	 * Returns the new set as the identity token; starting twice without stopping throws.
	 */
	Object startFlagLogger() {
		assertReadAccess();

		Set<IFlag> loggedFlagsSet = flagLogger.get();
		if ( loggedFlagsSet != null ) {
			throw new IllegalStateException("Flag logger already started.");
		}

		loggedFlagsSet = new HashSet<IFlag>();
		flagLogger.set(loggedFlagsSet);

		return loggedFlagsSet;
	}

	boolean isFlagLoggerStarted() {
		assertReadAccess();
		if ( flagLogger.get() != null ) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the logger from the thread and hands back every flag logged since it was started.
	 */
	Set<IFlag> stopFlagLogger(Object flagLoggerIdentity) {
		assertReadAccess();

		Set<IFlag> loggedFlagsSet = flagLogger.get();
		if ( loggedFlagsSet == null ) {
			throw new IllegalStateException("Flag logger is not started yet.");
		}

		flagLogger.remove();

		return loggedFlagsSet;
	}

	/**
	 * Access methods call this on exit so a logger left running does not carry over into the
	 * thread's next access; a leftover is reported as a note.
	 */
	private void resetFlagLogger() {
		if ( flagLogger.get() != null ) {
			QMLCorePlugin.noteWithThreadFromQMLCore("Flag logger is still running at the end of access method", true);
			flagLogger.remove();
		}
	}
}
