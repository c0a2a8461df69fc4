package com.alrarix.tools.ide.SystemProfiler.core.parser;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a trace's element tree; a child adds itself to its parent.
 */
public class TraceElement implements ITraceElement {
	final int fID;
	String fName;
	final TraceElement fParent;
	final List<ITraceElement> fChildren = new ArrayList<ITraceElement>(0);

	protected TraceElement(int id, String name, TraceElement parent) {
		fID = id;
		fName = name;
		fParent = parent;
		// A child registers itself with its parent, so constructing it is enough to join the tree.
		// A parent's child list never shrinks.
		if (parent != null)
			parent.fChildren.add(this);
	}

	public int getID() {
		return fID;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getFullName() {
		// Names are joined with a space from the root down. For example, parent "a" and child "b"
		// give "a b".
		return fParent == null ? fName : fParent.getFullName() + " " + fName;
	}

	public ITraceElement getParent() {
		return fParent;
	}

	public ITraceElement[] getChildren() {
		return fChildren.toArray(new ITraceElement[fChildren.size()]);
	}

	public String toString() {
		return getFullName();
	}
}
