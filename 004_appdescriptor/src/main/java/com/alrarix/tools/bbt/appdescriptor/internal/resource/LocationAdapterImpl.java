/*
 * Attaches to a model element as an EMF adapter and keeps one range for the element plus one per
 * property, all made by the factory it was given. Property ranges are created lazily the first
 * time start or end names that property, and each start and end call is forwarded to the matching
 * range. Deleting the element range strips location adapters from the element and everything it
 * contains, and detaching an adapter marks all of its ranges deleted.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.resource;

import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Implementation of the {@link LocationAdapter} protocol.  An instance is
 * attached to a model element as an EMF adapter and records the source
 * location ranges of the element and of its properties.
 */
public class LocationAdapterImpl extends AdapterImpl implements LocationAdapter {

	private final Range.Factory rangeFactory;
	/**
	 * Holds only properties whose position was recorded, so getRange(property) returns null for
	 * the rest.
	 */
	private final Map<EStructuralFeature, Range.Internal> properties = new HashMap<EStructuralFeature, Range.Internal>();
	private final Range.Internal range;

	LocationAdapterImpl(Range.Factory rangeFactory, EObject target) {
		this.rangeFactory = rangeFactory;
		this.range = (Range.Internal) rangeFactory.createRange(target);
	}
	
	/**
	 * EcoreUtil.getExistingAdapter finds the adapter through isAdapterForType; returns null when
	 * none is attached.
	 */
	public static LocationAdapter getLocationAdapter(EObject input) {
		return (LocationAdapter) EcoreUtil.getExistingAdapter(input, LocationAdapter.class);
	}
	
	public static Range getRange(EObject input) {
		LocationAdapter loc = getLocationAdapter(input);
		return (loc == null) ? null : loc.getRange();
	}

	//
	// LocationAdapter implementation
	//
	
	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public Range getRange(EStructuralFeature property) {
		return properties.get(property);
	}
	
	Range.Internal demandRange(EStructuralFeature property) {
		Range.Internal result = properties.get(property);
		
		if (result == null) {
			// Needs the adapter to be attached already, because the new range targets getTarget().
			result = (Range.Internal) rangeFactory.createRange((EObject) getTarget(), property);
			properties.put(property, result);
		}
		
		return result;
	}

	@Override
	public Iterable<? extends Range> getAllRanges() {
		// The element range comes first, then the property ranges in no fixed order.
		return AppDescriptorModelPlugin.concat(Collections.singleton(range), properties.values());
	}
	
	@Override
	public void start(int line, int column, int startTagEndLine) {
		range.start(line, column, startTagEndLine);
	}
	
	@Override
	public void end(int line, int column) {
		range.end(line, column);
	}
	
	@Override
	public void start(EStructuralFeature property, int line, int column, int startTagEndLine) {
		demandRange(property).start(line, column, startTagEndLine);
	}
	
	@Override
	public void end(EStructuralFeature property, int line, int column) {
		demandRange(property).end(line, column);
	}
	
	//
	// AdapterImpl overrides
	//
	
	public boolean isAdapterForType(Object type) {
		// Also answering to Range.class lets getExistingAdapter find this adapter by that type.
		return (type == LocationAdapter.class) || (type == Range.class);
	}
	
	@Override
	public void delete(Range rangeToDelete) {
		if (rangeToDelete == range) {
			// recursively delete all of the location adapters of my target
			TreeIterator<Object> iter = EcoreUtil.getAllContents(Collections.singleton(getTarget()));
			while (iter.hasNext()) {
				clearLocation(iter.next());
			}
		} else if (rangeToDelete.getProperty() != null) {
			Range.Internal property = properties.get(rangeToDelete.getProperty());
			// Acts only when the map holds that very instance, so a range belonging to another
			// adapter is left alone.
			if (property == rangeToDelete) {
				properties.remove(rangeToDelete.getProperty());
				property.delete();
			}
		}
	}
	
	private void clearLocation(Object notifier) {
		if (notifier instanceof Notifier) {
			Notifier n = (Notifier) notifier;
			Iterator<Adapter> iter = n.eAdapters().iterator();
			
			while (iter.hasNext()) {
				if (iter.next() instanceof LocationAdapter) {
					iter.remove();
				}
			}
		}
	}
	
	@Override
	public void unsetTarget(Notifier oldTarget) {
		// Ranges are only flagged here; the map still holds them afterwards.
		for (Range.Internal next : properties.values()) {
			next.delete();
		}
		
		range.delete();
		
		super.unsetTarget(oldTarget);
	}
}
