// Stand-in for Eclipse CDT DSF's DefaultDsfExecutor: one daemon thread that runs the session's
// work in order; a task that throws is reported on standard error.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {

	private final Factory factory;

	public DefaultDsfExecutor(String name) {
		this(new Factory(name));
	}

	private DefaultDsfExecutor(Factory factory) {
		super(1, factory);
		this.factory = factory;
	}

	@Override
	public boolean isInExecutorThread() {
		return Thread.currentThread() == factory.thread;
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone() && !((Future<?>) r).isCancelled()) {
			try {
				((Future<?>) r).get();
			} catch (ExecutionException e) {
				t = e.getCause();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (t != null) {
			t.printStackTrace();
		}
	}

	private static final class Factory implements ThreadFactory {
		private final String name;
		private volatile Thread thread;

		Factory(String name) {
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			thread = t;
			return t;
		}
	}
}
