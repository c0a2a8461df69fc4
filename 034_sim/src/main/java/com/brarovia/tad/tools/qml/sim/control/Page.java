/*
 * Wraps a native bb::cascades::Page whose content setter also records the page as the control's
 * owner.
 */
package com.brarovia.tad.tools.qml.sim.control;

public class Page extends NativeObject
{

	public Page()
	{
		super( "bb::cascades::Page" );
	}

	public void setContent( Control control )
	{
		setProperty( "content", control );
		if ( control != null )
			control.setOwner( this, "content" );
	}

}
