/*
 * An IStatus that also carries the typed result of an operation.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.runtime.IStatus;

public interface IStatusWithResult<T> extends IStatus {
	T getResult();	
}
