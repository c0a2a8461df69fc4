package com.alrarix.tools.ide.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link RWLock} kept with the object monitor: the read holds are counted per thread.
 */
public class RWLockImpl implements RWLock {

	private final boolean upgradable;
	private final boolean writerPreferred;

	/** Read holds per thread. */
	private final Map<Thread, Integer> readers = new HashMap<>();
	private Thread writer;
	/** The reader waiting in {@link #upgrade()}, if any. */
	private Thread upgrading;
	/** Read holds the writer had when it upgraded. */
	private int upgradedHolds = 1;

	/**
	 * @param upgradable whether a read hold may be upgraded to the write hold
	 * @param writerPreferred whether a new reader waits while a thread waits to upgrade, so the
	 *     upgrade is not held off by readers that keep arriving
	 */
	public RWLockImpl(boolean upgradable, boolean writerPreferred) {
		this.upgradable = upgradable;
		this.writerPreferred = writerPreferred;
	}

	public synchronized void forReading() {
		Thread self = Thread.currentThread();
		boolean interrupted = false;
		// A thread that already reads or writes never waits for itself.
		while (writer != self && (writer != null || writerPreferred && upgrading != null && !readers.containsKey(self))) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		// A writer taking a read hold is counted here too, beside its write hold.
		readers.merge(self, 1, Integer::sum);
		// Waiting ignores interrupts; the flag is restored once the hold is taken.
		if (interrupted) {
			self.interrupt();
		}
	}

	public synchronized void upgrade() throws UpgradeNotAllowed, LockNotHeld {
		Thread self = Thread.currentThread();
		if (writer == self) {
			return;
		}
		if (!readers.containsKey(self)) {
			throw new LockNotHeld("the thread holds no read lock to upgrade");
		}
		if (!upgradable) {
			throw new UpgradeNotAllowed("this lock takes no upgrades");
		}
		// Two upgraders would each wait forever for the other's read hold to go.
		if (upgrading != null) {
			throw new UpgradeNotAllowed("another reader is already waiting to upgrade");
		}
		// Set before waiting, so with writerPreferred new readers queue behind this upgrade.
		upgrading = self;
		boolean interrupted = false;
		try {
			// Counts threads, not holds: only this thread's entry may remain.
			while (readers.size() > 1) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			upgrading = null;
		}
		// The thread's read holds turn into the one write hold; downgrade gives them back.
		upgradedHolds = readers.remove(self);
		writer = self;
		if (interrupted) {
			self.interrupt();
		}
	}

	public synchronized void downgrade() throws LockNotHeld {
		Thread self = Thread.currentThread();
		if (writer != self) {
			throw new LockNotHeld("the thread holds no write lock to downgrade");
		}
		writer = null;
		readers.merge(self, upgradedHolds, Integer::sum);
		// Reset so the next upgrade records its own count.
		upgradedHolds = 1;
		// Wakes readers that waited for the writer.
		notifyAll();
	}

	public synchronized void release() throws LockNotHeld {
		Thread self = Thread.currentThread();
		if (writer == self) {
			writer = null;
		} else {
			Integer count = readers.get(self);
			if (count == null) {
				throw new LockNotHeld("the thread holds no lock to release");
			}
			if (count == 1) {
				readers.remove(self);
			} else {
				readers.put(self, count - 1);
			}
		}
		// Wakes waiting readers and an upgrader waiting for readers to leave.
		notifyAll();
	}
}
