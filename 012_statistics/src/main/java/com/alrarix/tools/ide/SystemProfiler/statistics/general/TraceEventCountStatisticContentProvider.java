/*
 * Feeds a table viewer with statistics rows taken from the GeneralStatisticsGatherer set as the
 * viewer input. When a selection of trace elements is stored, getElements asks the gatherer for
 * statistics over only those elements. Otherwise it asks for global statistics, and in both cases
 * it passes the filter given at construction. getSelectedElements can widen the stored selection
 * with each element's direct children that pass the stored trace filter.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.general;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilter;
import com.alrarix.tools.ide.SystemProfiler.statistics.general.GeneralStatisticsGatherer.IEventStatisticsFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TraceEventCountStatisticContentProvider implements IStructuredContentProvider {
	GeneralStatisticsGatherer fStatsGatherer;
	boolean fShowOnlySelected;
	Set<ITraceElement> fSelectedElements = null;
	ITraceFilter fTraceFilters;
	IEventStatisticsFilter fFilter;
	
	public TraceEventCountStatisticContentProvider(IEventStatisticsFilter filter) {
		fFilter = filter;
	}
	
	/**
	 * A null or empty array clears the selection, which switches getElements back to global
	 * statistics. The set also drops duplicate elements.
	 */
	public void setSelectedElements(ITraceElement[] selectedElements, ITraceFilter filters) {
		if(selectedElements != null && selectedElements.length != 0) {
			fSelectedElements = new HashSet<ITraceElement>(selectedElements.length);
			fSelectedElements.addAll(Arrays.asList(selectedElements));
		} else {
			fSelectedElements = null;
		}
		fTraceFilters = filters;
	}
	
	/**
	 * Returns null when nothing is selected. With includeAllChildren, only one level of children
	 * is added, duplicates collapse in the set, and a null fTraceFilters lets every child in.
	 */
	public ITraceElement[] getSelectedElements(boolean includeAllChildren) {
		if(fSelectedElements == null) {
			return null;
		}
		if(!includeAllChildren) {
			return fSelectedElements.toArray(new ITraceElement[fSelectedElements.size()]);
		}
		
		Set<ITraceElement> result = new HashSet<ITraceElement>(fSelectedElements);
		
		for(ITraceElement element : fSelectedElements) { 
			ITraceElement[] children = element.getChildren();
			
			for(int i = 0; i < children.length; i++) {
				if(fTraceFilters == null || fTraceFilters.select(children[i])) {
					result.add(children[i]);
				}
			}
		}
		
		return result.toArray(new ITraceElement[fSelectedElements.size()]);
	}
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any other input, null included, leaves no gatherer, and getElements then returns an
		// empty array.
		if(newInput instanceof GeneralStatisticsGatherer) {
			fStatsGatherer = (GeneralStatisticsGatherer)newInput;
		} else {
			fStatsGatherer = null;
		}
	}

	public void dispose() {}

	public Object[] getElements(Object parent) {
		if(fStatsGatherer == null) {
			return new Object[0];
		}
		// A non-null set always holds at least one element, because setSelectedElements stores
		// null for empty input.
		if(fSelectedElements != null) {
			return fStatsGatherer.getElementStatistics(fSelectedElements, fFilter, true);
		} else {
			return fStatsGatherer.getGlobalStatistics(fFilter);
		}
	}
}
