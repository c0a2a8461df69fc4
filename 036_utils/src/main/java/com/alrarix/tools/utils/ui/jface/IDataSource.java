package com.alrarix.tools.utils.ui.jface;

/**
 * What a viewer shows for its input: the elements and the text of each.
 */
public interface IDataSource<T> {

	/** The elements to show for the viewer's input. */
	Iterable<? extends T> getElements(Object input);

	/** The text that shows an element. */
	String getText(T element);
}
