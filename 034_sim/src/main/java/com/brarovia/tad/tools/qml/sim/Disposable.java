/*
 * Contract for objects that release their resources and report whether they have done so.
 */
package com.brarovia.tad.tools.qml.sim;

public interface Disposable {
	void dispose();

	boolean isDisposed();
}
