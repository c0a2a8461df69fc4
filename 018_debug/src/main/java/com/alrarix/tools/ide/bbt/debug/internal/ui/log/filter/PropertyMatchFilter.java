package com.alrarix.tools.ide.bbt.debug.internal.ui.log.filter;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.IPropertyExtractor;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows the items whose property, as text, equals the matching value; with no matching value every
 * item is shown.
 */
public class PropertyMatchFilter<ItemType, PropertyType> extends ViewerFilter {

	private IPropertyExtractor<ItemType, PropertyType> propertyExtractor;
	private String matchingPropertyValue;

	public void setPropertyExtractor(IPropertyExtractor<ItemType, PropertyType> propertyExtractor) {
		this.propertyExtractor = propertyExtractor;
	}

	public String getMatchingPropertyValue() {
		return matchingPropertyValue;
	}

	public void setMatchingPropertyValue(String matchingPropertyValue) {
		this.matchingPropertyValue = matchingPropertyValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// With no matching value the extractor is never consulted, so it may still be unset. Once
		// a value is set, an extractor must be set too.
		if (matchingPropertyValue == null) {
			return true;
		}
		// The cast is unchecked under erasure. An element of another type is passed on and fails,
		// if at all, inside the extractor.
		PropertyType value = propertyExtractor.extract((ItemType) element);
		// Matching is by toString and is case-sensitive, and a null property never matches. With
		// "power", only buffer "power" passes.
		return value != null && matchingPropertyValue.equals(value.toString());
	}
}
