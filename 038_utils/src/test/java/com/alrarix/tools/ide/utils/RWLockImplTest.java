package com.alrarix.tools.ide.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class RWLockImplTest {

	/** Runs the action on its own thread. */
	private static CompletableFuture<Void> on(ThrowingRunnable action) {
		// Each action gets a thread of its own, as the lock's holds belong to threads.
		return CompletableFuture.runAsync(() -> {
			try {
				action.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, r -> new Thread(r).start());
	}

	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	private static void assertBlocked(CompletableFuture<?> f) {
		// Not finishing within 200 ms counts as blocked.
		assertThrows(TimeoutException.class, () -> f.get(200, TimeUnit.MILLISECONDS));
	}

	@Test
	void upgradeWaitsForOtherReadersAndBlocksNewOnes() throws Exception {
		RWLock lock = new RWLockImpl(true, false);
		CompletableFuture<Void> readerHolds = new CompletableFuture<>();
		CompletableFuture<Void> readerMayGo = new CompletableFuture<>();
		CompletableFuture<Void> secondUpgrade = new CompletableFuture<>();
		CompletableFuture<Void> reader = on(() -> {
			lock.forReading();
			readerHolds.complete(null);
			readerMayGo.get();
			// another reader already waits to upgrade: both would wait forever
			try {
				lock.upgrade();
			} catch (UpgradeNotAllowed e) {
				secondUpgrade.complete(null);
			}
			lock.release();
		});
		// The reader holds before the writer starts, so the writer's upgrade must wait for it.
		readerHolds.get();
		CompletableFuture<Void> writer = on(() -> {
			lock.forReading();
			lock.upgrade();
			// Holds the write long enough to cover the late reader's 200 ms check.
			Thread.sleep(1000);
			lock.downgrade();
			lock.release();
		});
		assertBlocked(writer);
		readerMayGo.complete(null);
		secondUpgrade.get(5, TimeUnit.SECONDS);
		reader.get(5, TimeUnit.SECONDS);
		// while the upgraded thread writes, a new reader waits
		Thread.sleep(50);
		// The 50 ms before this let the writer take the write hold once the reader has released.
		CompletableFuture<Void> late = on(() -> {
			lock.forReading();
			lock.release();
		});
		assertBlocked(late);
		writer.get(5, TimeUnit.SECONDS);
		late.get(5, TimeUnit.SECONDS);
	}

	@Test
	void refusesWhatTheThreadDoesNotHold() throws Exception {
		RWLock lock = new RWLockImpl(true, false);
		assertThrows(LockNotHeld.class, lock::release);
		assertThrows(LockNotHeld.class, lock::downgrade);
		assertThrows(LockNotHeld.class, lock::upgrade);
		lock.forReading();
		// A read hold alone cannot be downgraded.
		assertThrows(LockNotHeld.class, lock::downgrade);
		lock.release();
		assertThrows(LockNotHeld.class, lock::release);

		RWLock fixed = new RWLockImpl(false, false);
		fixed.forReading();
		// With false as the first argument, upgrade is refused outright.
		assertThrows(UpgradeNotAllowed.class, fixed::upgrade);
		fixed.release();
	}

	@Test
	void downgradeGivesBackEveryReadHold() throws Exception {
		RWLock lock = new RWLockImpl(true, false);
		lock.forReading();
		lock.forReading();
		lock.upgrade();
		lock.downgrade();
		lock.release();
		lock.release();
		// Downgrade gave back both read holds, so two releases empty the lock.
		assertThrows(LockNotHeld.class, lock::release);
	}
}
