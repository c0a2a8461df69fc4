package com.brarovia.tad.tools.qml.sim.control;

/**
 * A placeholder control with no native object; property setters and delete do nothing.
 */
public class CustomControl extends Control
{

	/**
	 * Shared instance used as a no-op control.
	 */
	public static final Control NULL = new CustomControl();

	@Override
	public void setProperty( String name, NativeObject value )
	{
		// These methods should never get called
	}

	@Override
	public void setProperty( String name, boolean value )
	{
		// These methods should never get called
	}

	@Override
	public void setProperty( String name, int value )
	{
		// These methods should never get called
	}

	@Override
	public void setProperty( String name, float value )
	{
		// These methods should never get called
	}

	@Override
	public void setProperty( String name, String value )
	{
		// These methods should never get called
	}

	@Override
	public void resetProperty( String name )
	{
		// These methods should never get called
	}

	@Override
	public void delete()
	{
		// These methods should never get called
	}
}
