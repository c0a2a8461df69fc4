package com.alrarix.tools.ide.utils;

/**
 * A read/write lock whose holds belong to threads: many threads may read at once, one thread may
 * write, and a reader may upgrade its hold to a write hold and downgrade it back.
 */
public interface RWLock {

	/**
	 * Takes a read hold, waiting while another thread writes. A thread may take several read holds;
	 * each needs its own {@link #release()}.
	 */
	void forReading();

	/**
	 * Turns the calling thread's read hold into the write hold, waiting until no other thread
	 * reads.
	 *
	 * @throws UpgradeNotAllowed when this lock takes no upgrades, or another thread already waits
	 *     to upgrade (both would wait for each other forever)
	 * @throws LockNotHeld when the calling thread holds no read hold
	 */
	void upgrade() throws UpgradeNotAllowed, LockNotHeld;

	/**
	 * Turns the calling thread's write hold back into a read hold.
	 *
	 * @throws LockNotHeld when the calling thread does not hold the write hold
	 */
	void downgrade() throws LockNotHeld;

	/**
	 * Gives up the calling thread's write hold, or else one of its read holds.
	 *
	 * @throws LockNotHeld when the calling thread holds nothing
	 */
	void release() throws LockNotHeld;
}
