/*
 * Base for native controls: delete first detaches the control from its owner, then frees the
 * native object, printing failures instead of throwing them.
 */
package com.brarovia.tad.tools.qml.sim.control;

public class Control extends NativeObject
{

	public Control()
	{
		//This should only be used by CustomControl
	}

	public Control( String type )
	{
		super( type );
	}

	public Control( long nativePtr )
	{
		super( nativePtr );
	}

	@Override
	public void delete()
	{
		try
		{
			if ( isOwned() )
				removeFromOwner();
			super.delete();
		}
		catch ( Exception e )
		{
			e.printStackTrace( System.err );
		}
	}
}
