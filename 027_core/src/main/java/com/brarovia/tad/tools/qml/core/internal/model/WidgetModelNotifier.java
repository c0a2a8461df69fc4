package com.brarovia.tad.tools.qml.core.internal.model;

import org.eclipse.swt.widgets.Widget;

/**
 * the ModelNotifier for the Widget. It uses the widget's Display.asyncExec to execute the ModelEvent fire and
 * discards events once the widget is disposed.
 */
public final class WidgetModelNotifier extends AsyncMergeModelNotifier {

	/**
	 * Constructor
	 *
	 * @param widget the widget to be bound
	 */
	public WidgetModelNotifier(Widget widget) {
		this.widget = widget;
	}

	/**
	 * Once the widget is disposed, events are dropped, because its Display can no longer be
	 * reached through it.
	 */
	@Override
	protected boolean discardFireEvent() {
		return widget.isDisposed();
	}

	/**
	 * Queues the runnable on the widget's UI thread without waiting for it.
	 */
	@Override
	protected void asyncExec(Runnable runnable) {
		widget.getDisplay().asyncExec(runnable);
	}

	private final Widget	widget;
}
