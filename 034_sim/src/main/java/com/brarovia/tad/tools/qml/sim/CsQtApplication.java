/*
 * Runs one process-wide native Qt application on its own thread, started at most once until quit()
 * resets it. ensureStarted lets only the first caller create the thread, which builds the app,
 * counts down a latch and then blocks in the event loop. The caller waits on that latch and
 * rethrows any creation failure. quit() stops the loop, joins the thread and clears the started
 * flag.
 */
package com.brarovia.tad.tools.qml.sim;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CsQtApplication {
    private static AtomicBoolean CS_QT_APP_STARTED = new AtomicBoolean(false);
    private volatile static Thread QT_APP_THREAD;


    public static boolean ensureStarted(final String qtPrefix) {
        // compareAndSet lets exactly one caller start the thread; the others get false.
        if (CS_QT_APP_STARTED.compareAndSet(false, true)) {
            final CountDownLatch created = new CountDownLatch(1);
            final AtomicReference<Throwable> qtAppThrowable = new AtomicReference<Throwable>();
            QT_APP_THREAD = new Thread("QT app thread") {
                @Override
                public void run() {
                    try {
                        nCreate(qtPrefix);
                    } catch (Throwable t) {
                        qtAppThrowable.set(t);
                    } finally {
                        created.countDown();
                    }
                    // Blocks this thread running the event loop until nQuit is called.
                    nExecAndDestroy();
                }
            };
            QT_APP_THREAD.start();
            try {
                created.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            if (qtAppThrowable.get() != null) {
                throw new RuntimeException(qtAppThrowable.get());
            }
            return true;
        }
        return false;
    }

    public static void quit() {
        nQuit();
        try {
            // Joining waits until nExecAndDestroy returns, and only then is the flag cleared so a
            // later ensureStarted can start the app again.
            QT_APP_THREAD.join();
            CS_QT_APP_STARTED.compareAndSet(true, false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static native void nCreate(String qtPrefix);

    private static native void nExecAndDestroy();

    private static native void nQuit();
}
