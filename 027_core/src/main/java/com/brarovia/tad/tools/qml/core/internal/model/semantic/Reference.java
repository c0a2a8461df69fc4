/*
 * Links a reference ID to the components registered under that ID, held in an IDResolver entry,
 * and filters them by a list of allowed component types. The flag and ID come straight from the
 * shared entry. Each component query starts from a fresh copy of the entry's list, so filtering
 * never changes the entry. Filtering keeps a component when its type is, or derives from, any
 * allowed type.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IReference;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.Iterator;
import java.util.List;

/**
 * The implementation of {@link IReference}.
 * <p>
 * This model object cannot be created directly but must be created via the
 * {@link IDResolver}.
 *
 */
public class Reference implements IReference, Dumper.Dumpable {

	private final List<IComponentInfo> allowedComponentInfoList;
	private final IDResolver.IDEntry   entry;

	/**
	 * Package-private; both the allowed list and the entry are stored as given, so the allowed
	 * list is shared with the caller.
	 */
	Reference(final List<IComponentInfo> allowedComponentInfoList, final IDResolver.IDEntry entry) {
		this.allowedComponentInfoList = allowedComponentInfoList;
		this.entry = entry;
	}

	@Override
	public IFlag getReferenceFlag() {
		return this.entry.getReferenceFlag();
	}

	@Override
	public String getReferenceID() {
		return this.entry.getReferenceID();
	}

	@Override
	public List<IComponentInfo> getAllowedComponentInfoList() {
		return this.allowedComponentInfoList;
	}

	@Override
	public Component getSingleComponentOnly() {
		// Returns a component only when exactly one allowed match exists; zero matches or two or
		// more (for example a duplicated ID) both yield null.
		final List<Component> componentList = getAllComponentList();
		if (componentList.size() == 1) {
			return componentList.get(0);
		}
		return null;
	}

	@Override
	public List<Component> getAllComponentList() {
		final List<Component> list = getAllComponentListIncludingIncompatible();

		// remove component instances that are not allowed
		final Iterator<Component> i = list.iterator();
		// Removal goes through the iterator, because removing from the list during a for-each loop
		// would throw ConcurrentModificationException.
		while (i.hasNext()) {
			final Component component = i.next();
			if (!isAllowedComponent(component)) {
				i.remove();
			}
		}
		return list;
	}

	/**
	 * With an empty allowed list no component passes, so getAllComponentList then returns an empty
	 * list.
	 */
	private boolean isAllowedComponent(final Component component) {
		final IComponentInfo toCheck = component.getComponentInfo();
		for (final IComponentInfo info : this.allowedComponentInfoList) {
			if (toCheck.isOrIsDerivedFrom(info)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Component> getAllComponentListIncludingIncompatible() {
		// providing a copy of the list, so callers may modify it
		return this.entry.getComponentListCopy();
	}

	@Override
	public void dump(final Dumper dumper) {
		// The dump shows the ID and this object's identity but not the resolved components.
		dumper.printLine("REFE:" + this.entry.getReferenceID() + dumper.identity(this));
	}

	@Override
	public String toString() {
		return "[Reference:@" + TypeUtil.identityHexHashCode(this) + "#" + this.entry.toString() + "]";
	}

}
