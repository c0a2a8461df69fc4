/*
 * Records the line and column span of a model element, or of one of its properties, in its
 * serialized text, and orders spans so that containers sort before their contents. Ranges are made
 * through FACTORY_INSTANCE, filled in by start and end as the text is read, and flagged as deleted
 * rather than discarded. getNestedRanges derives child spans on demand from the location adapters
 * of the target and its contained elements.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.resource;

import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter.Range;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter.Range.Factory;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter.Range.Internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class BasicRange implements Internal {
	
	public static final Factory FACTORY_INSTANCE = new Factory() {
		
		@Override
		public Range createRange(EObject target) {
			return new BasicRange(target);
		}
		
		@Override
		public Range createRange(EObject target, EStructuralFeature property) {
			return new BasicRange(target, property);
		}
		
	};
	
	/**
	 * The model element for which I record the span of its serialized representation.
	 */
	private final EObject target;
	
	/**
	 * The property of the model element for which I record the span of its
	 * serialized representation.
	 * This is non-{@code null} if and only if I am recording location
	 * information for an attribute or reference of my {@linkplain #target}
	 * model element.
	 */
	private final EStructuralFeature property;

	private int startLine;
	private int startColumn;
	private int endLine;
	private int endColumn;
	/**
	 * Kept as an offset from startLine so getStartTagEndLine can add it back; start(10, 4, 12)
	 * stores 2 and reports 12.
	 */
	private int startTagEndLineRelative;
	
	private boolean deleted;

	public BasicRange(EObject target, EStructuralFeature property) {
		this.target = target;
		this.property = property;
	}
	
	public BasicRange(EObject target) {
		this(target, null);
	}

	@Override
	public EObject getTarget() {
		return target;
	}
	
	@Override
	public EStructuralFeature getProperty() {
		return property;
	}
	
	public int getStartLine() {
		return startLine;
	}

	public int getStartColumn() {
		return startColumn;
	}

	@Override
	public int getStartTagEndLine() {
		return getStartLine() + startTagEndLineRelative;
	}
	
	public int getEndLine() {
		return endLine;
	}

	public int getEndColumn() {
		return endColumn;
	}

	/**
	 * For an element range, lists the target's property ranges in feature order, followed by the
	 * element ranges of its direct contents. The result is unsorted, and elements without a
	 * location adapter are skipped.
	 */
	@Override
	public Iterable<? extends Range> getNestedRanges() {
		Collection<Range> result;
		
		if (property != null) {
			// a leaf range has no nested ranges
			result = Collections.emptyList();
		} else if (getTarget() != null) {
			result = new ArrayList<>();
			
			LocationAdapter adapter = LocationAdapterImpl.getLocationAdapter(getTarget());
			if (adapter != null) {
				for (EStructuralFeature next : getTarget().eClass().getEAllStructuralFeatures()) {
					Range r = adapter.getRange(next);
					if (r != null) {
						result.add(r);
					}
				}
			}
			
			for (EObject next : getTarget().eContents()) {
				adapter = LocationAdapterImpl.getLocationAdapter(next);
				if (adapter != null) {
					Range r = adapter.getRange();
					if (r != null) {
						result.add(r);
					}
				}
			}
		} else {
			result = Collections.emptyList();
		}
		
		return result;
	}
	
	/**
	 * Earlier starts sort first; on an equal start the longer range sorts first, so (3:1)-(9:5)
	 * precedes (3:1)-(4:2) because 4 - 9 is negative.
	 */
	@Override
	public int compareTo(Range o) {
		int result = getStartLine() - o.getStartLine();
		if (result == 0) {
			result = getStartColumn() - o.getStartColumn();
			if (result == 0) {
				// swap the sign of the end line and end column because we want
				// a containing range to compare earlier
				result = o.getEndLine() - getEndLine();
				if (result == 0) {
					result = o.getEndColumn() - getEndColumn();
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void start(int line, int column, int startTagEndLine) {
		startLine = line;
		startColumn = column;
		startTagEndLineRelative = startTagEndLine - line;

		// The traced name is the element's class name for an element range and the feature name
		// for a property range.
		if (AppDescriptorModelPlugin.isTracing()) {
			AppDescriptorModelPlugin.tracef(AppDescriptorModelPlugin.CTX_BBTXML,
					"[bbt.xml] >>> Starting at (%3d,%3d): %s", line, column, //$NON-NLS-1$
					(property == null) ? getTarget().eClass().getName() : property.getName());
		}
	}

	@Override
	public void end(int line, int column) {
		endLine = line;
		endColumn = column;
		
		if (AppDescriptorModelPlugin.isTracing()) {
			AppDescriptorModelPlugin.tracef(AppDescriptorModelPlugin.CTX_BBTXML,
					"[bbt.xml] <<< Ending   at (%3d,%3d): %s", line, column, //$NON-NLS-1$
					(property == null) ? getTarget().eClass().getName() : property.getName());
		}
	}

	@Override
	public void delete() {
		// Only flags the range; its positions remain readable.
		this.deleted = true;
	}

	@Override
	public boolean isDeleted() {
		return deleted;
	}
	
	/**
	 * Formats as "(3:1),(9:5)", with a leading "*" once deleted.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(24);
		
		if (deleted) {
			result.append('*');
		}
		
		result.append('(').append(startLine).append(':').append(startColumn).append(')');
		result.append(',');
		result.append('(').append(endLine).append(':').append(endColumn).append(')');
		
		return result.toString();
	}
}
