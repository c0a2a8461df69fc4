package com.alrarix.tools.bbt.qconndoor.logging;

import com.alrarix.tools.bbt.qconndoor.internal.logging.Log;

/**
 * The library's log: messages go to every registered listener, which decides what to show.
 */
public interface ILog {

	/** The one log of the library. */
	ILog INSTANCE = new Log();

	/** Levels from the most detailed to the most severe. */
	enum LoggingLevel {
		DEBUG, INFO, ERROR
	}

	/**
	 * Hands the message to every listener.
	 * @param level the level of the message.
	 * @param message the message.
	 */
	void log(LoggingLevel level, String message);

	/**
	 * Adds a listener that receives every later message.
	 * @param listener the listener.
	 */
	void addLoggingListener(ILogListener listener);
}
