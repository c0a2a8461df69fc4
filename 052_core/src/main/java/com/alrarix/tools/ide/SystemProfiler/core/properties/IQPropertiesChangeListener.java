package com.alrarix.tools.ide.SystemProfiler.core.properties;

public interface IQPropertiesChangeListener {
	/**
	 * Called after the value is stored, and only when the value changed.
	 */
	void propertyChanged(QPropertiesChangeEvent event);
}
