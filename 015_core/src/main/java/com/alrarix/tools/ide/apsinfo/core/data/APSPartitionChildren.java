package com.alrarix.tools.ide.apsinfo.core.data;

import com.alrarix.tools.ide.target.core.model.ITargetDataElement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Object holding information regarding the processes a APS partition has managed. 
 * Basically container with list of children (processes). Children are APSProcess
 * elements, which in turn hold the children (threads) of those processes.    
 */
public class APSPartitionChildren extends APSElement {

	private int id;
	private String name;
	/**
	 * Holds only APSProcess entries, each unique by pid through addChild.
	 */
	private ArrayList children = new ArrayList();

	public APSPartitionChildren(int id2, String name2) {
		id = id2;
		name = name2;
	}

	public APSElement[] getChildren() {
		return (APSElement[]) children.toArray(new APSElement[children.size()]);
	}

	public void addChild(ITargetDataElement process, ITargetDataElement thread,
			Integer flags) {
		// Built before the search only so its pid can be compared. It is kept only if no existing
		// child has that pid.
		APSProcess aproc = new APSProcess(this, process);
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			APSElement child = (APSElement) iterator.next();

			if (child instanceof APSProcess) {
				if (aproc.getID() == child.getID()) {
					((APSProcess) child).addChild(thread, flags);
					return;
				}
			}
		}
		// if we were not able to find child, add it to list
		aproc.addChild(thread, flags);
		// A new process is appended, so children stay in first-seen order.
		children.add(aproc);
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Partitions are the tree roots.
	 */
	public APSElement getParent() {
		return null;
	}

	/**
	 * Uses the same fields as equals. For example, id 2 with a null name gives 31*(31*1+2)+0 =
	 * 1023.
	 */
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + id;
		result = PRIME * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Requires a non-null name on this object. Children are not compared.
	 */
	public boolean equals(Object o) {
		if (o instanceof APSPartitionChildren) {
			if (o == this)
				return true;
			APSPartitionChildren other = (APSPartitionChildren) o;
			if (this.id == other.id && this.name.equals(other.name))
				return true;
		}
		return false;
	}
}
