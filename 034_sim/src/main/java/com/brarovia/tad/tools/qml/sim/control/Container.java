/*
 * Wraps a native container of child controls: add and remove call native code and keep each
 * child's owner link in step, and both skip CustomControl instances, which carry no native object.
 */
package com.brarovia.tad.tools.qml.sim.control;

public class Container extends Control
{

	public Container()
	{
		super( "bb::cascades::Container" );
	}

	public Container( long nativePtr )
	{
		super( nativePtr );
	}

	public Container( String cppClass )
	{
		super( cppClass );
	}

	public void add( Control control )
	{
		if ( control instanceof CustomControl )
			return;
		nAdd( nativePtr, control.nativePtr );
		control.setOwner( this, null );
	}

	public boolean remove( Control control )
	{
		boolean res = false;
		if ( !( control instanceof CustomControl ) )
		{
			res = nRemove( nativePtr, control.nativePtr );
			// Ownership is cleared only when the native removal succeeded.
			if ( res )
				control.setOwner( null, null );
		}
		return res;
	}

	native private static boolean nRemove( long containerPtr, long controlPtr );

	native private static void nAdd( long containerPtr, long controlPtr );

}
