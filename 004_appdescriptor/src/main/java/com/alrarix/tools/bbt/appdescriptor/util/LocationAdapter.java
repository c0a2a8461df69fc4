/*
 * An EMF adapter records a Range for a model object and one for each of its properties, each
 * opened by start with a line, column and tag end line and closed by end. Range.Factory creates
 * ranges for an object or for one of its properties, and Range.Internal gives each range the same
 * start, end and delete operations.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Maintains the text ranges from which model objects and their properties
 * were parsed.
 */
public interface LocationAdapter extends Adapter {

	public Range getRange();

	public Range getRange(EStructuralFeature property);

	public Iterable<? extends Range> getAllRanges();

	void start(int line, int column, int tagEndLine);

	void end(int line, int column);

	/**
	 * Property variants of start and end, for the ranges whose getProperty is non-null.
	 */
	void start(EStructuralFeature property, int line, int column, int tagEndLine);

	void end(EStructuralFeature property, int line, int column);

	void delete(Range range);

	/**
	 * Ranges are Comparable, so they can be ordered, and getNestedRanges exposes further ranges
	 * below this one.
	 */
	public interface Range extends Comparable<Range> {
		public static interface Factory {
			public Range createRange(EObject target);

			public Range createRange(EObject target, EStructuralFeature property);
		}

		public static interface Internal extends Range {
			void start(int line, int column, int tagEndLine);

			void end(int line, int column);

			void delete();
		}

		public EObject getTarget();

		/**
		 * Nullable (<code>null</code>) if location is for an object
		 */
		public EStructuralFeature getProperty();

		public int getStartLine();

		public int getStartColumn();

		public int getStartTagEndLine();

		public int getEndLine();

		public int getEndColumn();

		public Iterable<? extends Range> getNestedRanges();

		public boolean isDeleted();
	}
}
