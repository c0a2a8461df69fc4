/*
 * Contract for the visual editor control, with toolbar contribution locations, focus, disposal,
 * validity and availability checks, visibility changes and rendering-status listeners. NULL is a
 * do-nothing implementation for places that have no display.
 */
package com.brarovia.tad.tools.qml.core;

import org.eclipse.jface.action.ToolBarManager;

public interface IVisualEditorDisplay {

	/**
	 * These strings use the Eclipse "toolbar:" location URI form; the main one places
	 * contributions after the "additions" marker.
	 */
	public static final String TOOLBAR_BREADCRUMBS_LOCATION = "toolbar:com.brarovia.tad.tools.qml.editor.breadcrumb";

	public static final String TOOLBAR_MAIN_CONTRIBUTION = "toolbar:com.brarovia.tad.tools.qml.editor.main?after=additions";

	static interface StatusListener {
		public void renderingFinished(int statusCode);
	}

	void setFocus();

	/**
	 * Dispose the control
	 *
	 */
	void dispose();

	boolean isValid();

	boolean isAvailable();

	/**
	 * Adds a listener to be notified when an asynchronous rendering is complete.
	 */
	void addListener(StatusListener listener);

	void removeListener(StatusListener listener);

	/**
	 * Notifies the control that the editor visibility has changed.
	 */
	void editorVisibilityChanged(boolean visible);

	void populateToolbar(ToolBarManager tbMan, String location);

	/**
	 * Every method is empty, and isValid and isAvailable both return false.
	 */
	public static final IVisualEditorDisplay NULL = new IVisualEditorDisplay() {

		@Override
		public void setFocus() {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isValid() {
			return false;
		}

		@Override
		public boolean isAvailable() {
			return false;
		}

		@Override
		public void addListener(IVisualEditorDisplay.StatusListener listener) {
		}

		@Override
		public void removeListener(IVisualEditorDisplay.StatusListener listener) {
		}

		@Override
		public void editorVisibilityChanged(boolean visible) {
		}

		@Override
		public void populateToolbar(ToolBarManager tbMan, String location) {
		}
	};
}
