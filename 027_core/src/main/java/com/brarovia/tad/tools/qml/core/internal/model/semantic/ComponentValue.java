/*
 * A value that holds at most one Component, together with the component info that the value
 * allows. Visiting enters the held component, if there is one, between visit and leave.
 * internalSet swaps the component and then hands the connection and owner update to the base
 * value. It marks its own hierarchy flag, while the direct flag comes from the base class.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;

public final class ComponentValue extends Value implements IComponentValue {

	/**
	 * Separate from the held component's flags; it is marked only when the caller reports a change
	 * beneath this value.
	 */
	private final IFlag hierarchyFlag = new IFlag() {
		@Override
		public String toString() {
			return ComponentValue.this.toString() + ":hierarchy";
		}
	};
	private final IComponentInfo allowedComponentInfo;
	private Component component;

	public ComponentValue(SemanticModel model, IIdentity astIdentity, IComponentInfo allowedComponentInfo) {
		super(model, astIdentity);
		this.allowedComponentInfo = allowedComponentInfo;
	}

	@Override
	public IValue.Kind getKind() {
		return IValue.Kind.COMPONENT;
	}

	@Override
	public IComponentInfo getAllowedComponentInfo() {
		return allowedComponentInfo;
	}

	@Override
	public IFlag getHierarchyFlag() {
		return hierarchyFlag;
	}

	@Override
	public Component getComponent() {
		model.assertReadAccessAndLog(directFlag);
		return component;
	}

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
		// A value with no component goes straight to leave.
		if (component != null) {
			if (component.accept(visitor)) { return true; }
		}
		return visitor.leave(this) == IModelVisitor.State.ABORT;
	}

	@Override
	public <T> T accept(IAtomSelector<T> selector) {
		return selector.select(this);
	}

	public boolean internalSet(boolean hierarchy, boolean newIsConnected, IValueOwner newValueOwner,
			Component newComponent) {
		model.assertWriteAccess();
		// Compared by reference and before the assignment, so a different but equal component
		// still counts as a change.
		final boolean componentChanged = component != newComponent;
		component = newComponent;
		// The component change is passed to the base class as the direct-change indicator, along
		// with the connection and owner.
		final boolean direct = internalSetValue(componentChanged, newIsConnected, newValueOwner);
		model.addDirty(hierarchy, hierarchyFlag);
		// For example, the same component with hierarchy=false returns whatever the base update
		// reported.
		return direct || hierarchy;
	}

	@Override
	public void dump(Dumper dumper) {
		model.assertReadAccess();
		dumper.printLine("COMV" + dumper.identity(this) + dumper.living(isConnectedToModel()) + "#" + astIdentity);
		dumper.indent();
		{
			// Called even when the component is null; how that is handled depends on the Dumper.
			dumper.dump(component);
		}
		dumper.unindent();
	}

	@Override
	public String toString() {
		return "[ComponentValue:" + TypeUtil.identityHexHashCode(this) + astIdentity + "]";
	}

}
