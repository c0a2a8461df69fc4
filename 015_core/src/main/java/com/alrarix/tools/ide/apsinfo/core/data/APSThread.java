/*
 * Leaf node of the APS tree. It pairs one thread data element with its owning APSProcess and the
 * flags given when the thread was added. ID and name are read through ThreadHelper on each call.
 */
package com.alrarix.tools.ide.apsinfo.core.data;

import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ThreadHelper;

/**
 * APS data element representing a thread.
 */
public class APSThread extends APSElement {
	APSProcess parent;
	ITargetDataElement threadInfo;
	Integer criticalFlags;

	public APSThread(APSProcess process, ITargetDataElement thread,
			Integer flags) {
		parent = process;
		threadInfo = thread;
		criticalFlags = flags;
	}

	public APSElement getParent() {
		return parent;
	}

	/**
	 * Returns null rather than an empty array, so code walking the tree must stop at threads.
	 */
	public APSElement[] getChildren() {
		return null;
	}

	public int getID() {
		return ThreadHelper.getTid(threadInfo);
	}

	public String getName() {
		return ThreadHelper.getThreadName(threadInfo);
	}
	
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((parent == null) ? 0 : parent.hashCode());
		result = PRIME * result
				+ ((threadInfo == null) ? 0 : threadInfo.hashCode());
		return result;
	}

	public boolean equals(Object o) {
		if (o instanceof APSThread) {
			if (o == this)
				return true;
			APSThread other = (APSThread) o;
			if (other.threadInfo.equals(this.threadInfo) &&
				other.parent.equals(this.parent)){
				return true;
			}
		}		
		return false;
	}

	public ITargetDataElement getData() {
		return threadInfo;
	}
	
	/**
	 * Unboxes the stored Integer, so flags given as null make this call throw
	 * NullPointerException.
	 */
	public int getFlags() {
		return criticalFlags;
	}
}
