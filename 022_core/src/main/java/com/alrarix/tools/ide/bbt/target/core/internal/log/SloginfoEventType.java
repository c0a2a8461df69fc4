package com.alrarix.tools.ide.bbt.target.core.internal.log;

/**
 * Enumeration of event types that can be fired by the {@link SloginfoService}.
 */
public enum SloginfoEventType {

	/**
	 * The service has some update data for clients.
	 */
	UPDATE,
	
	/**
	 * The service has encountered a serious error and will shut down.  Clients should
	 * expect no further events to be fired unless the service is started again.  The
	 * error can be found on the data property of the event.
	 */
	ERROR,
	
	/**
	 * The service has no more data, because the slog2info process has terminated.
	 * Clients may restart the service if they wish, in which case all output from
	 * the beginning of the log will be streamed again.
	 */
	DONE
}
