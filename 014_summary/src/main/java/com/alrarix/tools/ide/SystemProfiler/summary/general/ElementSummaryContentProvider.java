/*
 * Supplies the summary tree to a JFace viewer whose input is a GeneralStatisticsGatherer.
 * inputChanged stores the gatherer. getElements builds one ElementSummary for each root of the
 * elements the gatherer covers. getChildren wraps each child trace element in a new ElementSummary
 * that shares the same gatherer, so the viewer walks the trace hierarchy downward only.
 */
package com.alrarix.tools.ide.SystemProfiler.summary.general;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.statistics.general.GeneralStatisticsGatherer;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ElementSummaryContentProvider implements ITreeContentProvider {
	GeneralStatisticsGatherer fGatherer;

	public ElementSummaryContentProvider() {
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
		
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Cleared first so that any input that is not a gatherer leaves the tree empty instead of
		// showing the previous data.
		fGatherer = null;
		if (newInput instanceof GeneralStatisticsGatherer) {
			fGatherer = (GeneralStatisticsGatherer)newInput;
		}
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		if (fGatherer == null) {
			return new Object[0];
		}
		ITraceElement[] coveredElements = fGatherer.getCoveredElements();
		ArrayList topElements = new ArrayList();
		for (int i = 0; i < coveredElements.length; i++) {
			ITraceElement parent = coveredElements[i];
			// Climbs to the topmost ancestor. For example, covered threads T1 and T2 under process
			// P, where P has no parent, both resolve to P.
			while (parent.getParent() != null) {
				parent = parent.getParent();
			}
			// contains compares with equals, so each root appears once even when many covered
			// elements share it.
			if (!topElements.contains(parent)) {
				topElements.add(parent);
			}
		}
			
		ElementSummary ret[] = new ElementSummary[topElements.size()];
		for (int i = 0; i < topElements.size(); i++) {
			ITraceElement element = (ITraceElement)topElements.get(i);
			ret[i] = new ElementSummary(element, fGatherer);
		}
		topElements.clear();
		topElements = null;
		return ret;
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		if (!(parentElement instanceof ElementSummary)) {
			return new Object[0];
		}
		
		ElementSummary summary = (ElementSummary)parentElement;
		ITraceElement parent = summary.getElement();
		ITraceElement kids[] = parent.getChildren();
		if (kids.length == 0) {
			return new Object[0];
		}
		
		ElementSummary ret[] = new ElementSummary[kids.length];
		for (int i = 0; i < ret.length; i++) {
			// New wrappers are created on every call, and they share the gatherer stored by
			// inputChanged.
			ret[i] = new ElementSummary(kids[i], fGatherer);
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		// Returning null means the viewer cannot walk upward from a summary.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		if (!(element instanceof ElementSummary)) {
			return false;
		}
		ElementSummary summary = (ElementSummary)element;
		ITraceElement parent = summary.getElement();
		if (parent.getChildren().length > 0) {
			return true;
		}
		return false;
	}

}
