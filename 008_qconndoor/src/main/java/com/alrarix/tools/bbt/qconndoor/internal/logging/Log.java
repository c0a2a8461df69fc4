package com.alrarix.tools.bbt.qconndoor.internal.logging;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILogListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's log; listeners may be added while another thread logs (keep-alive loop).
 */
public class Log implements ILog {

	/**
	 * Iteration works on a snapshot, so a listener added while another thread logs never raises
	 * ConcurrentModificationException; it gets the next message.
	 */
	private final List<ILogListener> listeners = new CopyOnWriteArrayList<ILogListener>();

	public void log(LoggingLevel level, String message) {
		for (ILogListener listener : listeners) {
			listener.log(level, message);
		}
	}

	public void addLoggingListener(ILogListener listener) {
		listeners.add(listener);
	}
}
