package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter uses a cache to optimize the search in the tree. An element is visible if its own
 * label matches or if any of its children is visible. This class is independent of the
 * implementation of the tree.
 */
public final class OutlineSearchForViewerFilter extends ViewerFilter {

	/**
	 * Shared memory
	 */
	private static Object[] EMPTY = new Object[0];

	/**
	 * Label provider interface, this class depends on. Providers have to implement the state the
	 * filter relies on.
	 */
	public interface IFilterableLabelProvider extends IBaseLabelProvider {
		/**
		 * @param element
		 * @return the text which is filtered for the element, or null if the element itself
		 *         never matches.
		 */
		String getFilterableLabel(Object element);
	}

	/**
	 * Shared page
	 */
	private final IQMLContentOutlinePage page;

	/**
	 * Cache of children, set in filter and used in isAnyVisible
	 */
	private final Map<Object, Object[]> cache = new HashMap<Object, Object[]>();

	/**
	 * Cache used in isAnyVisible for possible any found result, before a filter is called.
	 */
	private final Map<Object, Boolean> foundAnyCache = new HashMap<Object, Boolean>();

	/**
	 * Search for this string, or null if anything is allowed.
	 */
	private String searchFor;

	public OutlineSearchForViewerFilter(IQMLContentOutlinePage page) {
		this.page = page;
	}

	/**
	 * clear cache.
	 */
	public void clearCache() {
		cache.clear();
		foundAnyCache.clear();
	}

	/**
	 * Set the current searchFor text and refresh the view, if the assigned text has been
	 * modified.
	 * 
	 * @param searchFor
	 */
	public void setSearchFor(String searchFor) {
		// The search text is lowercased once here so isLeafMatch only needs to lowercase labels; a
		// null search text stays null and disables filtering.
		if (searchFor != null) {
			searchFor = searchFor.toLowerCase();
		}
		// Setting the same text again returns early, so neither cache is cleared and the tree is
		// not refreshed.
		if (TypeUtil.equals(this.searchFor, searchFor)) {
			return;
		}
		this.searchFor = searchFor;
		// Both caches hold results for the previous search text, so they have to be dropped before
		// the refresh rebuilds the tree.
		clearCache();
		this.page.refreshTreeContent(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ViewerFilter#filter(org.eclipse.jface.viewers.Viewer,
	 * java.lang.Object, java.lang.Object[])
	 */
	@Override
	public final Object[] filter(Viewer viewer, Object parent, Object[] elements) {
		// With a null or empty search text every element is shown and nothing is cached.
		if (TypeUtil.isEmptyOrNull(this.searchFor)) {
			return elements;
		}
		Object[] filtered = cache.get(parent);
		// A cached array means filter already ran for this parent during the current search; EMPTY
		// is cached too, so a parent with no matches is not filtered again.
		if (filtered == null) { // all before calls of isVisible have not
			// returned a true
			final Boolean foundAny = foundAnyCache.get(parent);
			// If isAnyVisible already found no visible child, the per-element filtering is skipped
			// and the children are known to be empty.
			if (foundAny != null && !foundAny) {
				filtered = EMPTY;
			} else {
				filtered = super.filter(viewer, parent, elements);
			}
			// Cache filtered values
			cache.put(parent, filtered);
		}
		return filtered;
	}

	/**
	 * @param viewer
	 * @param parent
	 * @param elements
	 * @return true, if any of the elements is visible and false if they will not be seen in the
	 *         output tree.
	 */
	private boolean isAnyVisible(Viewer viewer, Object parent, Object[] elements) {
		// Kept consistent with filter: no search text means every child counts as visible.
		if (TypeUtil.isEmptyOrNull(this.searchFor)) {
			return true;
		}
		final Object[] filtered = cache.get(parent);
		// Results from filter take priority over foundAnyCache because they hold the actual child
		// list.
		if (filtered != null) {
			// we know the children, filter has been allready called for the
			// parent
			if (filtered.length > 0) {
				return true;
			}
			return false;
		}
		// we do not know the children, so call computation for output flag
		// here
		Boolean foundAny = foundAnyCache.get(parent);
		// A Boolean computed here is reused by filter, so a subtree with no matches is walked only
		// once per search.
		if (foundAny == null) {
			// compute values
			foundAny = computeAnyVisible(viewer, elements);
			foundAnyCache.put(parent, foundAny);
		}
		return foundAny;
	}

	/**
	 * Compute anyVisible Flag
	 */
	private boolean computeAnyVisible(Viewer viewer, Object[] elements) {
		boolean elementFound = false;
		// The loop stops at the first visible element, so a stored true does not mean every child
		// was checked.
		for (int i = 0; (i < elements.length) && !elementFound; i++) {
			final Object element = elements[i];
			elementFound = isElementVisible(viewer, element);
		}
		return elementFound;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer,
	 * java.lang.Object, java.lang.Object)
	 */
	@Override
	public final boolean select(Viewer viewer, Object parentElement, Object element) {
		return isElementVisible(viewer, element);
	}

	/**
	 * Parents are checked before their own label, so a node whose children match is shown even
	 * when its label does not match.
	 */
	private boolean isElementVisible(Viewer viewer, Object element) {
		if (isParentMatch(viewer, element)) {
			return true;
		} else if (isLeafMatch(viewer, element)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if element is considered as a parent element in the output tree (otherwise it MUST be a
	 * leaf, which doesn't show any children) and it has any children, which are visible.
	 */
	private boolean isParentMatch(Viewer viewer, Object element) {
		/*
		 * Only of interest if it is a parent
		 */
		final Object[] children = ((ITreeContentProvider) ((AbstractTreeViewer) viewer).getContentProvider())
				.getChildren(element);
		// isAnyVisible recurses through isElementVisible into the whole subtree, filling both
		// caches on the way down.
		if (children != null && children.length > 0 && isAnyVisible(viewer, element, children)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the filterable label of the element contains the search text.
	 */
	private boolean isLeafMatch(Viewer viewer, Object element) {
		// The viewer has to be a TreeViewer whose label provider implements
		// IFilterableLabelProvider; otherwise the casts throw ClassCastException.
		final IBaseLabelProvider labelProvider = ((TreeViewer) viewer).getLabelProvider();
		// Search only for filterable labels
		final IFilterableLabelProvider labelProvider2 = (IFilterableLabelProvider) labelProvider;
		final String label = labelProvider2.getFilterableLabel(element);
		// A null label never matches, so the element is shown only when one of its descendants
		// matches.
		return label != null ? label.toLowerCase().contains(searchFor) : false;
	}
}
