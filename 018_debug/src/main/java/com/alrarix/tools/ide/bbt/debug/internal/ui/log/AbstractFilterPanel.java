/*
 * Base for panels that apply one viewer filter, either as a real filter on the viewer or, when a
 * highlighter is set, as a colored highlight. Subclasses call ensureAttached and ensureDetached,
 * and the attached flag makes repeated calls harmless. The viewer, filter, colors and priority
 * must be set before the first attach.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class AbstractFilterPanel<FilterType extends ViewerFilter> extends Composite
{

	private StructuredViewer viewer;
	private FilterType filter;
	/**
	 * True while the filter is installed on the viewer or the highlighter. Keep the highlighter
	 * unchanged while this is true, because detaching uses whichever target is set at that moment.
	 */
	private boolean attached;
	private HighlightManager highlighter;
	private Color foreground;
	private Color background;
	private int highlightPriority;

	public AbstractFilterPanel(Composite parent, int style)
	{
		super(parent, style);
	}

	public void setViewer(StructuredViewer viewer)
	{
		this.viewer = viewer;
	}

	public StructuredViewer getViewer()
	{
		return viewer;
	}

	public void setFilter(FilterType filter)
	{
		this.filter = filter;
	}

	public FilterType getFilter()
	{
		return filter;
	}
	
	public void setHighlighter(HighlightManager highlighter)
	{
		this.highlighter = highlighter;
	}
	
	public void setHighlightPriority(int highlightPriority)
	{
		this.highlightPriority = highlightPriority;
	}

	protected void ensureAttached()
	{
		if (!attached)
		{
			if (highlighter == null)
			{
				viewer.addFilter(filter);
			}
			else
			{
				highlighter.addHighlight(filter, foreground, background, highlightPriority);
			}
			attached = true;
		}
	}

	protected void ensureDetached()
	{
		if (attached)
		{
			if (highlighter == null)
			{
				viewer.removeFilter(filter);
			}
			else
			{
				highlighter.removeHighlight(filter);
			}
			attached = false;
		}
	}

	/**
	 * Shadows Control.setForeground without calling super, so the panel itself is not recolored;
	 * the color only feeds the highlight.
	 */
	public void setForeground(Color foreground)
	{
		this.foreground = foreground;
	}

	public void setBackground(Color background)
	{
		this.background = background;
	}
}
