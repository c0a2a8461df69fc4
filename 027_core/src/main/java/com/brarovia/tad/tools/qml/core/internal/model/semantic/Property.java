package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WritePropertyResetValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WritePropertySetComponentValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WritePropertySetEnumValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WritePropertySetReferenceValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WritePropertySetSimpleValue;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.TextRange;

/**
 * The implementation of {@link IProperty}.
 * <p>
 * This model object cannot be created directly but requires an owner for
 * automated lifetime management.
 *
 */
public final class Property implements IProperty, Dumper.Dumpable {

	private final SemanticModel model;
	private final Component     component;
	private final IPropertyInfo propertyInfo;
	private final boolean       isDefaultProperty;
	private boolean             isConnected;
	private Value               value;
	private IIdentity           astIdentity;

	/**
	 * Per-instance flags reported to the model on read and marked dirty on write; they carry no
	 * state, and toString only makes dirty-tracking output readable.
	 */
	private final IFlag         directFlag    = new IFlag() {
		@Override
		public String toString() {
			return Property.this.toString() + ":direct";
		}
	};

	/**
	 * Marked dirty when this property or anything beneath it changes, as opposed to the direct
	 * flag which covers only this property's own fields.
	 */
	private final IFlag         hierarchyFlag = new IFlag() {
		@Override
		public String toString() {
			return Property.this.toString() + ":hierarchy";
		}
	};

	Property(final Component component, final IPropertyInfo propertyInfo) {
		this.model = component.getModel();
		this.component = component;
		this.propertyInfo = propertyInfo;
		// Identity comparison: only the exact info object the component reports as its default
		// property makes this property the default one.
		this.isDefaultProperty = component.getComponentInfo().getDefaultPropertyInfo() == propertyInfo;
		// Default and array properties always start with an empty array value so items can be
		// added without a null check; other properties start with a null value until one is set.
		if (this.isDefaultProperty) {
			this.value = new ArrayValue(this.model, null, true, propertyInfo.getValueType());
		} else if (propertyInfo.isArray()) {
			this.value = new ArrayValue(this.model, null, false, propertyInfo.getValueType());
		}
	}

	@Override
	public SemanticModel getModel() {
		return this.model;
	}

	@Override
	public IPropertyInfo getPropertyInfo() {
		return this.propertyInfo;
	}

	@Override
	public boolean isDefaultProperty() {
		return this.isDefaultProperty;
	}

	@Override
	public boolean isArrayValueBased() {
		// True for both the default property and declared array properties, matching the two cases
		// that get an ArrayValue in the constructor.
		return this.isDefaultProperty || this.propertyInfo.isArray();
	}

	@Override
	public IFlag getDirectFlag() {
		return this.directFlag;
	}

	@Override
	public IFlag getHierarchyFlag() {
		return this.hierarchyFlag;
	}

	@Override
	public boolean isConnectedToModel() {
		this.model.assertReadAccessAndLog(this.directFlag);
		return this.isConnected;
	}

	@Override
	public Component getOwner() {
		return this.component;
	}

	@Override
	public Value getValue() {
		this.model.assertReadAccessAndLog(this.directFlag);
		return this.value;
	}

	/**
	 * Returns the AST identity for this property. The {@link IIdentity} of an
	 * instance property of a component is the canonical {@link IIdentity},
	 * whereas the identity of the default property of a component is the
	 * identity of the component itself.
	 * @return the AST identity, which may be <code>null</code>.
	 */
	public IIdentity getASTIdentity() {
		this.model.assertReadAccessAndLog(this.directFlag);
		return this.astIdentity;
	}

	@Override
	public boolean accept(final IModelVisitor visitor) {
		// Visiting reads the value, so read access is required; SKIP returns without calling
		// leave, while CONTINUE falls through to leave after the value's subtree.
		this.model.assertReadAccess();

		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		case CONTINUE:
			// A true result from the child means the visitor aborted, so the abort is propagated
			// without calling leave.
			if ((this.value != null) && this.value.accept(visitor)) {
				return true;
			}
		}
		if (visitor.leave(this) == IModelVisitor.State.ABORT) {
			return true;
		}
		return false;
	}

	@Override
	public <T> T accept(final IAtomSelector<T> selector) {
		return selector.select(this);
	}

	@Override
	public TextRange getValueTextRange() {
		this.model.assertReadAccess();
		// A default property is always array based, so its range is the whole component text; a
		// named array property uses the property's own AST element.
		if (this.propertyInfo.isArray()) {
			if (this.isDefaultProperty) {
				// read the complete text of the component itself
				return this.component.getTextRange();
			} else {
				// as the value is the binding the same way this whole property
				// is defined
				return TextRange.forASTElement(this.model.getContext().getASTElementFor(this));
			}
		} else {
			// For non-array properties the range comes from the value, which may be null when no
			// value has been set.
			return TextRange.forASTElement(this.model.getContext().getASTElementFor(this.value));
		}
	}

	/**
	 * This method is called when a default property value gets connected to the
	 * model or modified. In this case, data of this property must be modified
	 * as well.
	 * @param hierarchy
	 *            <code>true</code> if the call directly relates to changes done
	 *            to the direct property or to its children <code>false</code>
	 *            otherwise.
	 * @param newIsConnected
	 *            the new connect state.
	 * @return <code>true</code> if the property changed in any way,
	 *         <code>false</code> otherwise.
	 */
	public boolean internalSetDefaultProperty(final boolean hierarchy, final boolean newIsConnected) {
		// Calling this on a named property would overwrite its identity with the component's, so
		// it is rejected.
		if (!this.isDefaultProperty) {
			throw new IllegalStateException("This method can handle only default properties: " + this);
		}
		// A default property has no AST identity of its own, so the owning component's identity is
		// used and the value stays the array created in the constructor.
		return internalSet(hierarchy, newIsConnected, getOwner().getASTIdentity(), getValue());
	}

	/**
	 * This method is called when a "named" property value gets connected to the
	 * model or modified. In this case, data of this property must be modified
	 * as well.
	 * @param hierarchy
	 *            <code>true</code> if the call directly relates to changes done
	 *            to the direct property or to its children <code>false</code>
	 *            otherwise.
	 * @param newIsConnected
	 *            the new connect state for the property.
	 * @param newASTIdentity
	 *            the new AST identity of the property.
	 * @param newValue
	 *            the new value of the property. This value may be
	 *            <code>null</code> if the value could not be created.
	 * @return <code>true</code> if the property changed in any way,
	 *         <code>false</code> otherwise.
	 */
	public boolean internalSetNamedProperty(final boolean hierarchy, final boolean newIsConnected, final IIdentity newASTIdentity, final Value newValue) {
		// Named properties carry their own identity and value, which would clobber the default
		// property's fixed array value.
		if (this.isDefaultProperty) {
			throw new IllegalStateException("This method can handle only named properties: " + this);
		}
		return internalSet(hierarchy, newIsConnected, newASTIdentity, newValue);
	}

	/**
	 * Shared write path for default and named properties; the caller must hold write access.
	 */
	private boolean internalSet(final boolean hierarchy, final boolean newIsConnected, final IIdentity newASTIdentity, final Value newValue) {
		this.model.assertWriteAccess();

		//@formatter:off
		final boolean direct = (this.isConnected != newIsConnected)
				            || ! TypeUtil.equals(this.astIdentity, newASTIdentity)
				            || (this.value != newValue);
		//@formatter:on

		this.isConnected = newIsConnected;
		this.astIdentity = newASTIdentity;
		this.value = newValue;

		// Both flags are always reported; the boolean tells the model whether each flag is dirty.
		this.model.addDirty(direct, this.directFlag);
		this.model.addDirty(hierarchy, this.hierarchyFlag);

		// A hierarchy-only change, such as an edit inside a child value, still counts as a change
		// for the caller.
		return direct || hierarchy;
	}

	/**
	 * Edits go through the write operations rather than setting fields here; internalSet is what
	 * they end up using to update state.
	 */
	@Override
	public void resetValue() {
		WritePropertyResetValue.perform(this);
	}

	@Override
	public void setSimpleValue(final SimpleValueKind simpleValueKind, final Object simpleValue) {
		WritePropertySetSimpleValue.perform(this, simpleValueKind, simpleValue);
	}

	@Override
	public void setReferenceValue(final String instanceID) {
		WritePropertySetReferenceValue.perform(this, instanceID);
	}

	@Override
	public void setEnumValue(final IEnumInfo enumInfo, final IEnumValueInfo enumValueInfo) {
		WritePropertySetEnumValue.perform(this, enumInfo, enumValueInfo);
	}

	@Override
	public IComponent setComponentValue(final IComponentInfo componentInfo) {
		return WritePropertySetComponentValue.perform(this, componentInfo);
	}

	@Override
	public IComponent setCustomComponentValue(final String customComponentQMLName) {
		return WritePropertySetComponentValue.perform(this, customComponentQMLName);
	}

	/**
	 * Returns <code>true</code> if the property has any content for debug
	 * logging.
	 * @return <code>true</code> if the property has any content for debug
	 *         logging, <code>false</code> otherwise.
	 */
	public boolean hasContentForDebugLogging() {
		// A default or array property whose array is empty counts as having no content, so it is
		// left out of non-NOISE dumps.
		if (this.value == null) {
			// the property has no content at all
			return false;
		}
		if (this.value instanceof ArrayValue) {
			// the property has an empty array value
			return ((ArrayValue) this.value).getValueCount() != 0;
		}
		return true;
	}

	@Override
	public void dump(final Dumper dumper) {
		this.model.assertReadAccess();

		// At NOISE level every property is printed, even empty ones.
		if ((dumper.getLevel() == Dumper.Level.NOISE) || hasContentForDebugLogging()) {
			dumper.printLine("PROP:" + this.propertyInfo.getPropertyID() + dumper.living(isConnectedToModel()) + "#" + this.astIdentity);
			dumper.indent();
			dumper.dump(this.value);
			dumper.unindent();
		}
	}

	@Override
	public String toString() {
		// The component is shown by identity hash, so two properties of same-typed components can
		// be told apart.
		return "[Property:" + this.component.getComponentInfo().getDisplayDesc().getDisplayName() + "@" + TypeUtil.identityHexHashCode(this.component) + "." + this.propertyInfo.getPropertyID() + "#" + this.astIdentity + "]";
	}

}
