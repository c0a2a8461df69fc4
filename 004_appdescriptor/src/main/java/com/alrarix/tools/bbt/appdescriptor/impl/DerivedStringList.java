package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.StringValue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EDataTypeEList;

/**
 * An {@link EDataTypeEList EList&amp;lt;String&amp;gt;} which is kept in sync with a parallel
 * {@link EList EList&amp;lt;StringValue&amp;gt;} list.
 */
public class DerivedStringList extends EDataTypeEList<String> {
	/** SUID for this serializable class. */
	private static final long serialVersionUID = 1L;

	/** The list of string values to be kept in sync with this list of strings. */
	private EList<StringValue> stringValues;

	/**
	 * Synchronization flag. It is set while a change is being mirrored into the other list, so that the
	 * mirrored change is not propagated back.
	 */
	private final AtomicBoolean syncing;

	/**
	 * Creates an EList attached to the given <code>owner</code> using the given derived feature ID, and using an
	 * {@link AtomicBoolean} to skip updates resulting from changes made from external systems to avoid stack overflows
	 * that could result from recursion.
	 * <p />A {@link StringValueList} should be given the same initial AtomicBoolean.
	 */
	public DerivedStringList( InternalEObject owner, int derivedFeatureID, AtomicBoolean syncing ) {
		super( String.class, owner, derivedFeatureID );
		this.syncing = syncing;
	}

	/**
	 * Sets the {@link EList} of {@link StringValue objects}.
	 */
	void setStringValues( EList<StringValue> stringValues ) {
		// Must be set before the first change, or mirroring fails on null.
		this.stringValues = stringValues;
	}

	@Override
	protected void didAdd( int idx, String newObject ) {
		// Only the first list to change claims the shared flag; the mirrored change coming back
		// from the other list finds it set and is not copied again.
		if( syncing.compareAndSet( false, true )) {
			try {
				final StringValue element = AppDescriptorFactory.eINSTANCE.createStringValue();
				element.setValue( newObject );
				this.stringValues.add( idx, element );
			} finally {
				// Cleared in finally so a failed mirror cannot leave the flag set and stop all
				// later syncing.
				syncing.set( false );
			}
		}
	}

	@Override
	protected void didRemove( int idx, String oldObject ) {
		if( syncing.compareAndSet( false, true )) {
			try {
				// Removing by index relies on both lists staying parallel in length and order.
				this.stringValues.remove( idx );
			} finally {
				syncing.set( false );
			}
		}
	}

	@Override
	protected void didClear( int size, Object[] oldObjects ) {
		// Removed from the last down, so each mirrored index is still valid in the list of string
		// values.
		for( int i = size - 1; i >= 0; i-- ) {
			didRemove( i, (String) oldObjects[i] );
		}
	}

	@Override
	protected void didSet( int idx, String newObject, String oldObject ) {
		if( syncing.compareAndSet( false, true )) {
			try {
				this.stringValues.get( idx ).setValue( newObject );
			} finally {
				syncing.set( false );
			}
		}
	}

	@Override
	protected void didMove( int newIdx, String movedObject, int oldIdx ) {
		if( syncing.compareAndSet( false, true )) {
			try {
				// EList.move takes the new index first, the same order as didMove.
				this.stringValues.move( newIdx, oldIdx );
			} finally {
				syncing.set( false );
			}
		}
	}
}
