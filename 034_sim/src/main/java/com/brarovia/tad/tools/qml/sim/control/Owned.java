/*
 * Link from a child handle to the native object and property holding it.
 */
package com.brarovia.tad.tools.qml.sim.control;

public interface Owned
{

	public void setOwner( NativeObject owner, String property );

	public NativeObject getOwner();

	public void removeFromOwner();

	public boolean isOwned();

}
