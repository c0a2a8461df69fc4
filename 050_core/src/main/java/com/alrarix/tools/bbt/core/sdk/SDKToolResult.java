package com.alrarix.tools.bbt.core.sdk;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * What a run of an SDK tool gave: its status (OK when the tool exited with 0) and the lines it
 * printed on its standard output.
 */
public class SDKToolResult {

	private final IStatus status;
	private final List<String> output;

	public SDKToolResult(IStatus status, List<String> output) {
		this.status = status;
		// The view is read-only but not a copy: changes the creator makes to its list still show
		// here. A null list throws NullPointerException.
		this.output = Collections.unmodifiableList(output);
	}

	public IStatus getStatus() {
		return status;
	}

	public List<String> getOutput() {
		return output;
	}
}
