package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.StringValue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;

/**
 * The containment list of {@link StringValue}s that is kept in sync with a parallel
 * {@link DerivedStringList} of their strings: the counterpart of that class. A change to the
 * value of a contained StringValue is mirrored too.
 * <p />A {@link DerivedStringList} should be given the same initial AtomicBoolean.
 */
public class StringValueList extends EObjectContainmentEList<StringValue> {
	/** SUID for this serializable class. */
	private static final long serialVersionUID = 1L;

	/** The list of strings to be kept in sync with this list of string values. */
	private EList<String> strings;

	/** Synchronization flag shared with the list of strings, so a mirrored change is not propagated back. */
	private final AtomicBoolean syncing;

	/** Mirrors value changes of the contained string values into the list of strings. */
	private final Adapter valueTracker = new AdapterImpl() {
		@Override
		public void notifyChanged(Notification msg) {
			// Only value changes are mirrored, and only when no sync is running, so a write that
			// came from the list of strings is not sent back to it.
			if (msg.getFeatureID(StringValue.class) == AppDescriptorPackage.STRING_VALUE__VALUE
					&& syncing.compareAndSet(false, true)) {
				try {
					// The notifier's position here is also its position in the list of strings,
					// since both lists are kept in the same order.
					strings.set(indexOf(msg.getNotifier()), msg.getNewStringValue());
				} finally {
					syncing.set(false);
				}
			}
		}
	};

	public StringValueList(InternalEObject owner, int featureID, AtomicBoolean syncing) {
		super(StringValue.class, owner, featureID);
		this.syncing = syncing;
	}

	/**
	 * Sets the {@link EList} of strings. Must be set before the first change.
	 */
	void setStrings(EList<String> strings) {
		this.strings = strings;
	}

	@Override
	protected void didAdd(int idx, StringValue newObject) {
		newObject.eAdapters().add(valueTracker);
		// The tracker is attached even when mirroring is skipped, so later value changes of this
		// object are still mirrored.
		if (syncing.compareAndSet(false, true)) {
			try {
				strings.add(idx, newObject.getValue());
			} finally {
				syncing.set(false);
			}
		}
	}

	@Override
	protected void didRemove(int idx, StringValue oldObject) {
		// Detached so that value changes of a removed object no longer reach the list of strings.
		oldObject.eAdapters().remove(valueTracker);
		if (syncing.compareAndSet(false, true)) {
			try {
				strings.remove(idx);
			} finally {
				syncing.set(false);
			}
		}
	}

	@Override
	protected void didClear(int size, Object[] oldObjects) {
		// Removed from the last down, so each mirrored index is still valid in the list of strings.
		for (int i = size - 1; i >= 0; --i) {
			didRemove(i, (StringValue) oldObjects[i]);
		}
	}

	@Override
	protected void didSet(int idx, StringValue newObject, StringValue oldObject) {
		oldObject.eAdapters().remove(valueTracker);
		newObject.eAdapters().add(valueTracker);
		if (syncing.compareAndSet(false, true)) {
			try {
				strings.set(idx, newObject.getValue());
			} finally {
				syncing.set(false);
			}
		}
	}

	@Override
	protected void didMove(int newIdx, StringValue movedObject, int oldIdx) {
		if (syncing.compareAndSet(false, true)) {
			try {
				// EList.move takes the new index first, in the same order as this method's own
				// arguments.
				strings.move(newIdx, oldIdx);
			} finally {
				syncing.set(false);
			}
		}
	}
}
