/*
 * Wraps one process data element as a node under an APSPartitionChildren node and gathers
 * APSThread nodes for its threads. Name and ID are read from the wrapped element through
 * ProcessHelper on each call. The ID is the pid that the partition node compares when deciding
 * whether a thread joins an existing process node or starts a new one.
 */
package com.alrarix.tools.ide.apsinfo.core.data;

import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ProcessHelper;

import java.util.ArrayList;

/**
 * APS data element representing a process.
 */
 public class APSProcess extends APSElement {	
	 private ITargetDataElement process;
	private final ArrayList children = new ArrayList();
	APSPartitionChildren parent;

	public APSProcess(APSPartitionChildren parent, ITargetDataElement data) {
		this.process = data;
		this.parent = parent;
	}

	/**
	 * Each call appends a new thread node without checking for duplicates, so a thread passed
	 * twice is listed twice.
	 */
	public void addChild(ITargetDataElement thread, Integer flags) {
		APSThread apsThread = new APSThread(this, thread, flags);
		children.add(apsThread);
	}

	public APSElement[] getChildren() {
		return (APSElement[]) children.toArray(new APSElement[children.size()]);
	}

	public APSElement getParent() {
		return parent;
	}

	public String getName() {
		return ProcessHelper.getShortName(process);
	}

	public int getID() {
		return ProcessHelper.getPid(process);
	}
	
	public ITargetDataElement getData() {
		return process;
	}
	
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((parent == null) ? 0 : parent.hashCode());
		result = PRIME * result + ((process == null) ? 0 : process.hashCode());
		return result;
	}
	
	public boolean equals(Object o) {		
		if (o instanceof APSProcess){
			if (o == this)
				return true;
			APSProcess other = (APSProcess)o;
			if (other.process.equals(this.process) && other.parent.equals(this.parent))
				return true;
		}
		return false;
	}
}
