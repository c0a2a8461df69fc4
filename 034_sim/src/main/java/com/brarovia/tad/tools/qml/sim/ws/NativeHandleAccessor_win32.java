package com.brarovia.tad.tools.qml.sim.ws;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Control;

public class NativeHandleAccessor_win32 extends NativeHandleAccessor {
	
	private final Field handleField;
	
	/**
	 * Constructs a new NativeHandleAccessor_win32, this will fetch field 'handle' out of 
	 * SWT Widget class Control;
	 */
	public NativeHandleAccessor_win32()
	{
		try
		{
			// look up the SWT Control class
			Class<?> swtControlClass = Class.forName("org.eclipse.swt.widgets.Control");
			// get the field in the swtControl that holds the handle
			handleField = swtControlClass.getDeclaredField( "handle" );
			
		} catch(SecurityException e) {
			throw new RuntimeException( e );
		} catch(NoSuchFieldException e) {
			throw new RuntimeException( e );
		} catch(ClassNotFoundException e) {
			throw new RuntimeException( e );
		}
	}
	

	@Override
	public long getNativeHandle( Control control )
	{
		long id;
		try
		{
			// The field is not made accessible before this read, so an access failure surfaces
			// here and is rethrown unchecked.
			id = getIntOrLongId(control, handleField);

		} catch(IllegalAccessException e) {
			throw new RuntimeException( e );
		} 
		return id;
	}

}
