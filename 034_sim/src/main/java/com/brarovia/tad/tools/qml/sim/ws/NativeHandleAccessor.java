package com.brarovia.tad.tools.qml.sim.ws;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Control;

/**
 * An abstract NativeHandleAccessor, this allows for diffent implementations depending on the platform
 */
public abstract class NativeHandleAccessor {
	
	/**
	 * Gets the native handle for the specified control, depending on implementation for any platform
	 * @param control the control to get the handle for
	 * @return the handle to the control or -1 if it can not be accessed
	 */
	public abstract long getNativeHandle(Control control);
	
	/**
	 * Aid method for usage by subclasses, will return the value as long as the field is an int or long field.
	 * @param control the control to read the value from
	 * @param field the field to read from
	 * @return the value as long value
	 * @throws IllegalAccessException if it was not possible to read the value due to a an illegal access
	 */
	long getIntOrLongId(Object control, Field field) throws IllegalAccessException
	{
		long handle;
		Class<?> fieldType = field.getType();
		// The field's declared type decides the read, because getInt or getLong on a field of
		// another type fails, so each width is read with its own accessor.
		if(int.class.equals( fieldType ) ) {
			handle = field.getInt( control );
		} else if (long.class.equals( fieldType )) {
			handle = field.getLong( control );
		} else {
			// Any type other than int or long is rejected here instead of being converted, so
			// callers only ever get a value read straight from the field.
			throw new IllegalStateException("Field: " + field + " is no int or long type");
		}
		return handle;
	}
}
