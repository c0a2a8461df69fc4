package com.alrarix.tools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.alrarix.tools.utils.collect.Iterables2;

/** Queued operations run in order, and a mergeable one folds into one still waiting. */
class DispatchQueueTest {

	private final List<String> log = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Adds its locales to a Write still waiting in the queue and returns null. With none waiting
	 * it returns itself.
	 */
	private final class Write implements IOperation.Mergeable {
		final List<String> locales = new ArrayList<>();

		Write(String locale) {
			locales.add(locale);
		}

		@Override
		public void execute(org.eclipse.core.runtime.IProgressMonitor monitor) {
			log.add("write " + locales);
		}

		@Override
		public IOperation merge(Iterable<? extends IOperation> queue) {
			Write pending = Iterables2.any(queue, Write.class);
			if (pending == null) {
				return this;
			}
			pending.locales.addAll(locales);
			return null;
		}
	}

	@Test
	void pendingWritesAreMerged() throws Exception {
		// The first operation blocks on release until both writes are queued, so the second write
		// finds the first one still waiting.
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		DispatchQueue queue = new DispatchQueue("Synchronize", true);
		queue.dispatch(monitor -> {
			running.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			log.add("first");
		});
		assertTrue(running.await(10, TimeUnit.SECONDS));
		queue.dispatch(new Write("fr"));
		queue.dispatch(new Write("de"));
		// This is queued last, so once done opens, every earlier operation has run.
		queue.dispatch(monitor -> done.countDown());
		release.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// "fr" comes first because the later write appends its locale to the one already waiting.
		assertEquals(List.of("first", "write [fr, de]"), log);
	}
}
