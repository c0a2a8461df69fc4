package com.alrarix.tools.bbt.qconndoor.logging;

/**
 * Receives the messages of {@link ILog}.
 */
public interface ILogListener {

	void log(ILog.LoggingLevel level, String message);
}
