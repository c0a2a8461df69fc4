package com.alrarix.tools.ide.apsinfo.core.data;

/**
 * Base class of the APS tree elements: partitions, processes and threads.
 */
public abstract class APSElement {
	public abstract APSElement getParent();
	public abstract APSElement[] getChildren(); 
	public abstract int getID();
	public abstract String getName();		
}
