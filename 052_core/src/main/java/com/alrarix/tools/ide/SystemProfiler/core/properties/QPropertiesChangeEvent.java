package com.alrarix.tools.ide.SystemProfiler.core.properties;

/** A property of a SystemProfilerProperties set changed value. */
public class QPropertiesChangeEvent {
	public final SystemProfilerProperties source;
	public final String name;
	/**
	 * Null when the property had no value before. newValue may be null too.
	 */
	public final Object oldValue;
	public final Object newValue;

	public QPropertiesChangeEvent(SystemProfilerProperties source, String name, Object oldValue, Object newValue) {
		this.source = source;
		this.name = name;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
