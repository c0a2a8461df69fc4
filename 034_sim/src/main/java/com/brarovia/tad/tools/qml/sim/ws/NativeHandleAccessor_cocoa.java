package com.brarovia.tad.tools.qml.sim.ws;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Control;

/**
 * The cocoa accessor: the handle is the id of the control's NSView, read through reflection
 * because the field only exists in the cocoa build of SWT.
 */
public class NativeHandleAccessor_cocoa extends NativeHandleAccessor {

	private final Field viewField;

	/**
	 * Fetches field 'view' out of SWT Widget class Control.
	 */
	public NativeHandleAccessor_cocoa()
	{
		try
		{
			// Looked up by name, so this class loads against any SWT. getDeclaredField finds the
			// field even when it is not public.
			viewField = Class.forName("org.eclipse.swt.widgets.Control").getDeclaredField( "view" );
		} catch(NoSuchFieldException e) {
			throw new RuntimeException( e );
		} catch(ClassNotFoundException e) {
			throw new RuntimeException( e );
		}
	}

	@Override
	public long getNativeHandle( Control control )
	{
		try
		{
			// view is read per call. Its public id field may be int or long depending on the SWT
			// build.
			Object view = viewField.get( control );
			return getIntOrLongId( view, view.getClass().getField( "id" ) );
		} catch(IllegalAccessException e) {
			throw new RuntimeException( e );
		} catch(NoSuchFieldException e) {
			throw new RuntimeException( e );
		}
	}
}
