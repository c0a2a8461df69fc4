package com.alrarix.tools.bbt.qconndoor.internal.logging;

import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;
import com.alrarix.tools.bbt.qconndoor.logging.ILogListener;

/**
 * Prints the messages at or above its level: errors to standard error, the others to standard
 * output.
 */
public class ConsoleLogger implements ILogListener {

	private final LoggingLevel level;

	public ConsoleLogger(LoggingLevel level) {
		this.level = level;
	}

	public void log(LoggingLevel messageLevel, String message) {
		// Levels compare by declaration order; a message below this logger's level is dropped.
		if (messageLevel.compareTo(level) < 0) {
			return;
		}
		String name = messageLevel.name();
		// An ERROR message prints as "Error: " and the message.
		String text = name.charAt(0) + name.substring(1).toLowerCase() + ": " + message; //$NON-NLS-1$
		if (messageLevel == LoggingLevel.ERROR) {
			System.err.println(text);
		} else {
			System.out.println(text);
		}
	}
}
