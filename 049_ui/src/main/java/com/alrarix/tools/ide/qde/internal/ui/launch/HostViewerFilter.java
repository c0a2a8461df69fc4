package com.alrarix.tools.ide.qde.internal.ui.launch;

import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.SystemHelper;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows the targets that can run a binary: those whose CPU starts with the binary's CPU and has
 * its byte order ("x86", or a CPU ending in "le", is little-endian). A target that has not told
 * its CPU yet is shown.
 */
public class HostViewerFilter extends ViewerFilter {

	private final IBinary binary;

	public HostViewerFilter(IBinary exefile) {
		this.binary = exefile;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!(element instanceof ITargetDataElement)) {
			// Elements that are not targets are never filtered out.
			return true;
		}
		String cpu = SystemHelper.getCPU((ITargetDataElement) element);
		if (cpu == null || cpu.isEmpty()) {
			return true;
		}
		String lower = cpu.toLowerCase();
		boolean littleEndian = lower.equals("x86") || lower.endsWith("le"); //$NON-NLS-1$ //$NON-NLS-2$
		// The prefix test is case-sensitive, but the byte-order test works on lower case. For
		// example, target "armle" with a little-endian "arm" binary is shown, while "armbe" is
		// not.
		return cpu.startsWith(binary.getCPU()) && littleEndian == binary.isLittleEndian();
	}
}
