/*
 * Creates a native bb::cascades::Label and sets its text property by name.
 */
package com.brarovia.tad.tools.qml.sim.control;

public class Label extends Control
{

	public Label()
	{
		super( "bb::cascades::Label" );
	}

	public void setText( String text )
	{
		setProperty( "text", text );
	}
}
