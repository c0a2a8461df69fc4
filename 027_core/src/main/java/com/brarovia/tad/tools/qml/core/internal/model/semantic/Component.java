/*
 * Models one component instance in the semantic model. It is built from a component info: one
 * Property is made per property info and one Signal per signal info, in the same order, so an
 * index from the info points at the matching entry in this component's lists. The connected state,
 * owner and instance ID are assigned only in internalSet. That method runs under write access,
 * marks the direct and hierarchy flags dirty and refreshes the model's ID resolver. The public
 * mutators hand off to write-operation classes. Visitor traversal goes through the properties and
 * then the signals, and can optionally move the default property to the end.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteComponentRemoveFromParent;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteComponentSetInstanceID;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentOwner;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignal;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.List;

public final class Component implements IComponent, Dumper.Dumpable {

	/**
	 * Identity token for changes to this component's own state; toString only makes it readable in
	 * logs and dumps.
	 */
	private final IFlag directFlag = new IFlag() {
		@Override
		public String toString() {
			return Component.this.toString() + ":direct";
		}
	};

	/**
	 * Identity token for changes anywhere below this component; whether it is marked is decided by
	 * the caller of internalSet.
	 */
	private final IFlag hierarchyFlag = new IFlag() {
		@Override
		public String toString() {
			return Component.this.toString() + ":hierarchy";
		}
	};

	private final SemanticModel model;
	private final IComponentInfo componentInfo;
	private final String customName;
	private final IIdentity astIdentity;
	private final List<Property> propertyList;
	/**
	 * Either null or the very entry of propertyList that matches the info's default property info.
	 */
	private final Property defaultProperty;
	private final List<Signal> signalList;
	/**
	 * The next three fields are mutable state, assigned only in internalSet and read through
	 * accessors that check read access.
	 */
	private boolean isConnected;
	private IComponentOwner owner;
	private String instanceID;

	public Component(SemanticModel model, IComponentInfo componentInfo, String customName, IIdentity astIdentity) {
		this.model = model;
		this.componentInfo = componentInfo;
		this.customName = customName;
		this.astIdentity = astIdentity;
		{
			final List<? extends IPropertyInfo> propertyInfoList = componentInfo.getPropertyInfoList();
			// Keeps the info list's order: properties[i] wraps propertyInfoList.get(i), and
			// getPropertyFor relies on this when it indexes by the info's property index.
			final Property[] properties = new Property[propertyInfoList.size()];
			for (int i = 0; i < properties.length; ++i) {
				properties[i] = new Property(this, propertyInfoList.get(i));
			}
			this.propertyList = TypeUtil.immutableList(properties);
			final IPropertyInfo defaultPropertyInfo = componentInfo.getDefaultPropertyInfo();
			// Must run after propertyList is assigned, because getPropertyFor reads that list; a
			// component type with no default property leaves this null.
			this.defaultProperty = defaultPropertyInfo != null ? getPropertyFor(defaultPropertyInfo) : null;
		}
		{
			final List<? extends ISignalInfo> signalInfoList = componentInfo.getSignalInfoList();
			final Signal[] signals = new Signal[signalInfoList.size()];
			for (int i = 0; i < signals.length; ++i) {
				signals[i] = new Signal(this, signalInfoList.get(i));
			}
			this.signalList = TypeUtil.immutableList(signals);
		}
	}

	@Override
	public SemanticModel getModel() {
		return model;
	}

	@Override
	public IComponentInfo getComponentInfo() {
		return componentInfo;
	}

	@Override
	public List<Property> getPropertyList() {
		return propertyList;
	}

	@Override
	public Property getPropertyFor(String propertyID) {
		// This method does no null or range check, so an unknown ID fails inside the component
		// info's index lookup.
		return propertyList.get(componentInfo.getPropertyIndexForPropertyID(propertyID));
	}

	@Override
	public Property getPropertyFor(IPropertyInfo propertyInfo) {
		return propertyList.get(componentInfo.getPropertyIndexForPropertyID(propertyInfo.getPropertyID()));
	}

	public Property getDefaultProperty() {
		return defaultProperty;
	}

	@Override
	public List<Signal> getSignalList() {
		return signalList;
	}

	@Override
	public ISignal getSignalFor(String signalID) {
		return signalList.get(componentInfo.getSignalIndexForSignalID(signalID));
	}

	@Override
	public ISignal getSignalFor(ISignalInfo signalInfo) {
		return signalList.get(componentInfo.getSignalIndexForSignalID(signalInfo.getSignalID()));
	}

	@Override
	public IFlag getDirectFlag() {
		return directFlag;
	}

	@Override
	public IFlag getHierarchyFlag() {
		return hierarchyFlag;
	}

	@Override
	public boolean isConnectedToModel() {
		model.assertReadAccessAndLog(directFlag);
		return isConnected;
	}

	@Override
	public IComponentOwner getOwner() {
		model.assertReadAccessAndLog(directFlag);
		return owner;
	}

	@Override
	public String getInstanceID() {
		model.assertReadAccessAndLog(directFlag);
		return instanceID;
	}

	@Override
	public boolean isCustomComponent() {
		// A non-null custom name marks a custom component; null means the type comes straight from
		// the component info.
		return customName != null;
	}

	@Override
	public String getCustomName() {
		return customName;
	}

	public IIdentity getASTIdentity() {
		return astIdentity;
	}

	/**
	 * Returns true only when the visitor aborts the traversal. SKIP returns false and leave is not
	 * called. For example, if the properties are [a, b (default), c] and the default-last option
	 * is set, the order is a, c, then all signals, then b.
	 */
	@Override
	public boolean accept(IModelVisitor visitor) {
		model.assertReadAccess();
		{
			final IModelVisitor.State state = visitor.visit(this);
			switch (state) {
			case SKIP:
				return false;
			case ABORT:
				return true;
			default:
				/* continue */
			}
		}
		if (visitor.optionVisitDefaultPropertyAsLastOne()) {
			for (final Property property : propertyList) {
				if (!property.isDefaultProperty()) {
					if (property.accept(visitor)) { return true; }
				}
			}
			for (final Signal signal : signalList) {
				if (signal.accept(visitor)) { return true; }
			}
			// The null check covers component types that have no default property.
			if (defaultProperty != null && defaultProperty.accept(visitor)) { return true; }
		} else {
			for (final Property property : propertyList) {
				if (property.accept(visitor)) { return true; }
			}
			for (final Signal signal : signalList) {
				if (signal.accept(visitor)) { return true; }
			}
		}
		// Reached only when no child aborted; the result of leave decides whether the abort is
		// passed up.
		return visitor.leave(this) == IModelVisitor.State.ABORT;
	}

	@Override
	public <T> T accept(IAtomSelector<T> selector) {
		return selector.select(this);
	}

	@Override
	public TextRange getTextRange() {
		return TextRange.forASTElement(model.getContext().getASTElementFor(this));
	}

	public boolean internalSet(boolean hierarchy, boolean newIsConnected, IComponentOwner newOwner,
			String newInstanceID) {
		model.assertWriteAccess();
		// The old and new values must be compared before the assignments below overwrite them. The
		// instance ID is compared with TypeUtil.equals, while the owner is compared by reference.
		final boolean direct = isConnected != newIsConnected || owner != newOwner
				|| !TypeUtil.equals(instanceID, newInstanceID);
		isConnected = newIsConnected;
		owner = newOwner;
		instanceID = newInstanceID;
		// The computed direct change is passed for the direct flag, and the caller-supplied
		// hierarchy value is passed for the hierarchy flag.
		model.addDirty(direct, directFlag);
		model.addDirty(hierarchy, hierarchyFlag);
		// The ID resolver is updated on every call, even when nothing changed.
		model.getIDResolver().update(this);
		// True if this component itself or anything beneath it changed; for example, same values
		// with hierarchy=true still returns true.
		return direct || hierarchy;
	}

	@Override
	public void removeFromParent() {
		WriteComponentRemoveFromParent.perform(this);
	}

	@Override
	public void setInstanceID(String newInstanceID) {
		WriteComponentSetInstanceID.perform(this, newInstanceID);
	}

	public void dumpSingleLine(Dumper dumper) {
		model.assertReadAccess();
		// For a custom component this prints the component ID with the custom name in parentheses;
		// otherwise it prints the display name, then identity, liveness, AST identity and instance
		// ID.
		dumper.printLine("COMP:"
				+ (isCustomComponent() ? (componentInfo.getComponentID() + "(" + customName + ")")
						: componentInfo.getDisplayDesc().getDisplayName()) + dumper.identity(this)
				+ dumper.living(isConnected) + "#" + astIdentity + "=" + instanceID);
	}

	@Override
	public void dump(Dumper dumper) {
		model.assertReadAccess();
		dumpSingleLine(dumper);
		dumper.indent();
		{
			dumper.dump(propertyList);
			dumper.dump(signalList);
		}
		dumper.unindent();
	}

	@Override
	public String toString() {
		// The flags' toString builds on this string, so changing it changes how both flags are
		// printed.
		return "[Component:" + componentInfo.getDisplayDesc().getDisplayName() + "@" + TypeUtil.identityHexHashCode(this)
				+ "#" + astIdentity + "]";
	}

}
