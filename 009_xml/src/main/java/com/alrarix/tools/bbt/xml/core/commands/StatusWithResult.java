/*
 * Extends Eclipse's Status with a typed result, so one object reports both the outcome and the
 * value. The result-bearing constructors, ok and warning keep the value. The constructors taking
 * only severity, plugin, message and exception, which error and cancel use, store a null result.
 * wrap instead builds a view over an existing IStatus that forwards every IStatus method to it and
 * returns a separately given result.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StatusWithResult<T> extends Status implements IStatusWithResult<T> {
	/**
	 * Shared instances for results with no value and for the two boolean answers.
	 */
	public final static IStatusWithResult<Void> OK = new StatusWithResult<Void>(null);
	public final static IStatusWithResult<Boolean> TRUE = new StatusWithResult<Boolean>(Boolean.valueOf(true));
	public final static IStatusWithResult<Boolean> FALSE = new StatusWithResult<Boolean>(Boolean.valueOf(false));

	private final T result;

	public StatusWithResult(T result) {
		// Takes the plugin id and message from Status.OK_STATUS, so it reads like the platform's
		// standard OK status apart from carrying a result.
		this(result, Status.OK, Status.OK_STATUS.getPlugin(), Status.OK_STATUS.getMessage());
	}

	public StatusWithResult(T result, String pluginId) {
		this(result, Status.OK, pluginId,Status.OK_STATUS.getMessage());
	}

	public StatusWithResult(T result, int severity, String pluginId, String message) {
		super(severity, pluginId, message);
		this.result = result;
	}

	public StatusWithResult(int severity, String pluginId, String message) {
		// Delegates with code -1 and no exception; the result stays null.
		this(severity, pluginId, -1, message, null);
	}

	public StatusWithResult(int severity, String pluginId, String message, Throwable exception) {
		this(severity, pluginId, -1, message, exception);
	}

	/**
	 * Creates a new status object. The created status will have no children.
	 *
	 * @param severity the severity; one of <code>OK</code>, 
	 *   <code>ERROR</code>, <code>INFO</code>, <code>WARNING</code>, or
	 *   <code>CANCEL</code>
	 * @param pluginId the unique identifier of the relevant plug-in
	 * @param code the plug-in-specific status code, or <code>OK</code>
	 * @param message a human-readable message, localized to the 
	 *    current locale
	 * @param exception a low-level exception, or <code>null</code> if not
	 *    applicable
	 */
	public StatusWithResult(int severity, String pluginId, int code, String message, Throwable exception) {
		super(severity, pluginId, code, message, exception);
		this.result = null;
	}

	@Override
	public final T getResult() {
		return result;
	}

	/**
	 * U extends T lets a caller pass a subtype value and get back a status typed to the wider T,
	 * for example an Integer as IStatusWithResult<Number>.
	 */
	public static <T,U extends T> IStatusWithResult<T> ok(U result) {
		return new StatusWithResult<T>(result);
	}

	public static <T,U extends T> IStatusWithResult<T> warning(String pluginID,int code,String message,U result) {
		return new StatusWithResult<T>(result,IStatus.WARNING,pluginID,message);
	}

	public static <T> IStatusWithResult<T> error(String pluginID, String message) {
		return new StatusWithResult<T>(IStatus.ERROR,pluginID,message);		
	}
	
	public static <T> IStatusWithResult<T> error(String pluginID, String message, final Throwable t) {
		return new StatusWithResult<T>(IStatus.ERROR,pluginID,message,t);		
	}

	public static <T> IStatusWithResult<T> cancel() {
		// Takes the plugin id and message from Status.CANCEL_STATUS; the result is null.
		return new StatusWithResult<T>(CANCEL,Status.CANCEL_STATUS.getPlugin(),Status.CANCEL_STATUS.getMessage());
	}

	public static IStatusWithResult<IStatus> wrap(IStatus status) {
		// The status itself becomes the result, which is how AbstractOperationWithResult.wrap
		// turns a plain operation's return value into a result-bearing status.
		return wrap(status,status);
	}
	
	public static <T,U extends T> IStatusWithResult<T> wrap(final IStatus status, final U result) {
		// Every IStatus method reads from the wrapped status at call time; only getResult comes
		// from the separate value.
		return new IStatusWithResult<T>() {
			@Override
			public T getResult() {
				return result;
			}


			@Override
			public IStatus[] getChildren() {
				return status.getChildren();
			}

			@Override
			public int getCode() {
				return status.getCode();
			}

			@Override
			public Throwable getException() {
				return status.getException();
			}

			@Override
			public String getMessage() {
				return status.getMessage();
			}

			@Override
			public String getPlugin() {
				return status.getPlugin();
			}

			@Override
			public int getSeverity() {
				return status.getSeverity();
			}

			@Override
			public boolean isMultiStatus() {
				return status.isMultiStatus();
			}

			@Override
			public boolean isOK() {
				return status.isOK();
			}

			@Override
			public boolean matches(int severityMask) {
				return status.matches(severityMask);
			}
		};
	}

}
