/*
 * Runnable that tells the delegate's preview the model changed, printing any exception instead of
 * letting it leave run.
 */
package com.brarovia.tad.tools.qml.sim;

class SimpleQMLPreviewCanvasAccessorDelegateClosure2 implements Runnable {

	final SimpleQMLPreview.CanvasAccessorDelegate delegate;

	SimpleQMLPreviewCanvasAccessorDelegateClosure2(SimpleQMLPreview.CanvasAccessorDelegate delegate) {
		this.delegate = delegate;
	}

	public void run() {
		try {
			delegate.preview.modelChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
