/*
 * A model value that wraps one plain object of a fixed SimpleValueKind. Reads go through the
 * model's read-access check and log this value's direct flag. internalSet requires write access:
 * it stores a new object and feeds whether that object changed into the owner and connection
 * update that Value performs.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;

/**
 * Represents a simple value.
 */
@SuppressWarnings("restriction")
public final class SimpleValue extends Value implements ISimpleValue {

    private final SimpleValueKind simpleValueKind;
    private Object value;

    public SimpleValue(SemanticModel model, IIdentity astIdentity,
            SimpleValueKind simpleValueKind) {
        super(model, astIdentity);
        this.simpleValueKind = simpleValueKind;
    }

    @Override
    public IValue.Kind getKind() {
        return IValue.Kind.SIMPLE;
    }

    @Override
    public SimpleValueKind getSimpleValueKind() {
        return simpleValueKind;
    }

    /**
     * @return the value
     */
    @Override
    public Object getValue() {
        model.assertReadAccessAndLog(directFlag);
        return value;
    }

    @Override
    public boolean accept(IModelVisitor visitor) {
        model.assertReadAccess();
        // Returns true only when the visitor answers ABORT, which lets callers stop the traversal.
        return visitor.visit(this) == IModelVisitor.State.ABORT;
    }

    @Override
    public <T> T accept(IAtomSelector<T> selector) {
        return selector.select(this);
    }

    public boolean internalSet(boolean newIsConnected, IValueOwner newValueOwner, Object newValue) {
        model.assertWriteAccess();

        // The comparison runs before the assignment so the old object is still there to compare
        // against. The result is passed to Value as inheritedDirect, so the direct flag is marked
        // dirty even when owner and connection stay the same.
        boolean valueChanged = !TypeUtil.equals(this.value, newValue);
        this.value = newValue;
        return internalSetValue(valueChanged, newIsConnected, newValueOwner);
    }

    @Override
    public void dump(Dumper dumper) {
        model.assertReadAccess();

        // Prints one line of the form SMPV:, the kind name, identity, liveness, then
        // #astIdentity=value.
        dumper.printLine(new StringBuilder("SMPV:").append(simpleValueKind.name())
                .append(dumper.identity(this)).append(dumper.living(isConnectedToModel()))
                .append("#").append(astIdentity).append("=").append(value).toString());
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("[SimpleValue:").append(TypeUtil.identityHexHashCode(this))
                .append("#").append(astIdentity).append("]").toString();
    }
}
