/*
 * Supplies foreground and background colors for viewer elements from a list of filter-based
 * highlights. The first highlight, by descending priority, whose filter selects an element wins.
 * Highlights are added with colors and a priority and removed by filter. A one-entry cache
 * remembers the last element looked up and its winning highlight.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Color;

public class HighlightManager implements IColorProvider
{
	/**
	 * Represents a single highlight filter.
	 */
	private static class HighlightDescriptor implements Comparable<HighlightDescriptor>
	{
		private ViewerFilter filter;
		private Color foreground;
		private Color background;
		private int priority;
		
		public ViewerFilter getFilter()
		{
			return filter;
		}
		
		public void setFilter(ViewerFilter filter)
		{
			this.filter = filter;
		}
		
		public Color getForeground()
		{
			return foreground;
		}
		
		public void setForeground(Color foreground)
		{
			this.foreground = foreground;
		}
		
		public Color getBackground()
		{
			return background;
		}
		
		public void setBackground(Color background)
		{
			this.background = background;
		}

		public void setPriority(int priority)
		{
			this.priority = priority;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(HighlightDescriptor other)
		{
			// The arguments are reversed so higher priority sorts first; for example, priorities
			// 1, 5, 3 sort as 5, 3, 1.
			return Double.compare(other.priority, this.priority);
		}
	}
	
	/**
	 * Kept sorted by descending priority on every add.
	 */	
	@SuppressWarnings("serial")
	private List<HighlightDescriptor> highlights =
		new ArrayList<HighlightDescriptor>() {
			@Override
			public boolean add(HighlightDescriptor item)
			{
				super.add(item);
	
				// Collections.sort is stable, so equal priorities keep their insertion order.
				Collections.sort(this);
	
				return true;
			}
		};

	/**
	 * One-entry cache for getHighlight, matched by reference and cleared by removeHighlight.
	 */
	private Object lastElement;
	private HighlightDescriptor lastHighlight;

	public HighlightManager()
	{
	}
	
	public void addHighlight(ViewerFilter filter, Color foreground, Color background, int priority)
	{
		HighlightDescriptor highlight = new HighlightDescriptor();
		
		highlight.setFilter(filter);
		highlight.setForeground(foreground);
		highlight.setBackground(background);
		
		highlight.setPriority(priority);
		
		highlights.add(highlight);
	}
	
	public void removeHighlight(ViewerFilter filter)
	{
		Iterator<HighlightDescriptor> i = highlights.iterator();
		while( i.hasNext() )
		{
			// Only the first descriptor with an equal filter is removed, so a filter added twice
			// needs two calls.
			if( i.next().getFilter().equals(filter))
			{
				i.remove();
				break;
			}
		}
		
		// The cache is dropped because the cached highlight may be the one just removed.
		lastElement = null;
		lastHighlight = null;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object)
	 */
	public Color getForeground(Object element) {
		Color foreground = null;
		
		HighlightDescriptor highlight = getHighlight(element);

		if (highlight != null) {
			foreground = highlight.getForeground();
		}

		return foreground;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
	 */
	public Color getBackground(Object element) {
		Color background = null;
		
		HighlightDescriptor highlight = getHighlight(element);
		
		if (highlight != null) {
			background = highlight.getBackground();
		}

		return background;
	}
	
	private HighlightDescriptor getHighlight(Object element) {
		HighlightDescriptor highlight = null;

		// Reference equality, so repeated lookups for the same element object, as when foreground
		// and background are asked in turn, skip the scan.
		if(element == lastElement) {
			highlight = lastHighlight;
		} else {
			for (HighlightDescriptor possibleHighlight : highlights) {
				// The filter is called with a null viewer and parent, so filters used here must
				// decide from the element alone.
				if (possibleHighlight.getFilter().select(null, null, element)) {
					highlight = possibleHighlight;
					lastElement = element;
					lastHighlight = possibleHighlight;
					break;
				}
			}
		}
		
		return highlight;
	}
}
