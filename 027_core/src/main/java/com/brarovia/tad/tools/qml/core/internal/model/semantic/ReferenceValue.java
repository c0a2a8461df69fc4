package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.IReference;
import com.brarovia.tad.tools.qml.core.model.IReferenceValue;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;

import java.util.List;

/**
 * The implementation of {@link IReferenceValue}.
 *
 */
public final class ReferenceValue extends Value implements IReferenceValue {

	private final List<IComponentInfo> allowedComponentInfoList;
	/**
	 * instanceID holds the ID as written, while reference exists only while the value is connected
	 * to the model.
	 */
	private String                     instanceID;
	private Reference                  reference;

	/**
	 * Create a new object with the provided SemanticModel
	 * @param model  the SemanticModel.
	 * @param astIdentity an IIdentity for identifying the value to the AST.
	 * @param allowedComponentInfoList list of types that are allowed to be used to resolve the ID to a Component.
	 */
	public ReferenceValue(final SemanticModel model, final IIdentity astIdentity, final List<IComponentInfo> allowedComponentInfoList) {
		super(model, astIdentity);
		this.allowedComponentInfoList = allowedComponentInfoList;
	}

	@Override
	public IValue.Kind getKind() {
		return IValue.Kind.REFERENCE;
	}

	@Override
	public List<IComponentInfo> getAllowedComponentInfoList() {
		return this.allowedComponentInfoList;
	}

	@Override
	public String getInstanceID() {
		this.model.assertReadAccessAndLog(this.directFlag);
		return this.instanceID;
	}

	@Override
	public IReference getReference() {
		this.model.assertReadAccessAndLog(this.directFlag);
		return this.reference;
	}

	@Override
	public boolean accept(final IModelVisitor visitor) {
		// A reference value has no children, so only visit is called and leave is never invoked.
		this.model.assertReadAccess();

		if (visitor.visit(this) == IModelVisitor.State.ABORT) {
			return true;
		}
		return false;
	}

	@Override
	public <T> T accept(final IAtomSelector<T> selector) {
		return selector.select(this);
	}

	/**
	 * <b>WARNING: This method must only be called internally by the model
	 * infrastructure!</b> This method is called when a reference value gets
	 * connected to the model or modified. In this case, the value of the
	 * property must be updated too.
	 * @param newInstanceID
	 *            the new instance ID of this reference value.
	 * @param newIsConnected
	 *            the new connect state.
	 * @param newValueOwner
	 *            a non-null value owner of the complex value for notification
	 *            of the property if the value of this property got modified.
	 * @return <code>true</code> if the property value has changed for any
	 *         reason and property modification notification needs to be sent.
	 */
	public boolean internalSet(final String newInstanceID, final boolean newIsConnected, final IValueOwner newValueOwner) {
		this.model.assertWriteAccess();

		// Recorded before the reference update so a changed ID is reported even when the reference
		// stays null because the value is disconnected.
		final boolean instanceIDChanged = !TypeUtil.equals(this.instanceID, newInstanceID);
		this.instanceID = newInstanceID;

		// update reference if the connect state of the property changed or the
		// ID of the reference did change.
		final String newReferenceID = newIsConnected ? newInstanceID : null;
		final boolean referenceChanged = updateReference(newReferenceID);

		// Either an ID change or a reference change marks the value dirty for the owner.
		return internalSetValue(instanceIDChanged || referenceChanged, newIsConnected, newValueOwner);
	}

	/**
	 * Returns true when the reference object was replaced; the old reference is always removed
	 * from the resolver first so it never holds stale entries.
	 */
	private boolean updateReference(final String newInstanceID) {
		final String currentReferenceID = (this.reference != null) ? this.reference.getReferenceID() : null;
		if (!TypeUtil.equals(currentReferenceID, newInstanceID)) {
			// update the reference
			// (for simplicity we don't care if only an id value changed but the
			// connect state did not)
			final IDResolver resolver = this.model.getIDResolver();
			if (this.reference != null) {
				resolver.removeReference(this.reference);
			}
			// Passing a null ID clears the reference without creating a new one.
			this.reference = (newInstanceID != null) ? this.model.getIDResolver().createReference(this.allowedComponentInfoList, newInstanceID) : null;
			return true;
		}
		return false;
	}

	@Override
	public void dump(final Dumper dumper) {
		this.model.assertReadAccess();
		dumper.printLine("REFV:" + dumper.identity(this) + dumper.living(isConnectedToModel()) + "#" + this.astIdentity + "=" + this.instanceID);
	}

	@Override
	public String toString() {
		return "[ReferenceValue:" + TypeUtil.identityHexHashCode(this) + this.astIdentity + "]";
	}
}
