/*
 * Callback through which decoded profiler trace events reach their observers.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeEvent;

public interface IDeclarativeEventListener {
	public abstract void declarativeEventReceived(DeclarativeEvent event);
}
