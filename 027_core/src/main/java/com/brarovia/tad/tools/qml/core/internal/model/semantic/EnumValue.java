/*
 * Semantic-model value holding one chosen value of an enum. The enum description is fixed at
 * construction, while the chosen IEnumValueInfo starts unset and is changed only by internalSet
 * under write access. Reads go through the model's access checks, internalSet reports changes via
 * the inherited internalSetValue, and dump prints the enum name, identity, connection state and
 * chosen value.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;

/**
 * The EnumValue implementation.
 */
public final class EnumValue extends Value implements IEnumValue
{
    
    private final IEnumInfo enumInfo;
    /**
     * Null until the first internalSet call.
     */
    private IEnumValueInfo enumValue;
    
    public EnumValue(
        final SemanticModel model,
        final IIdentity astIdentity,
        final IEnumInfo enumInfo)
    {
        super(model, astIdentity);
        this.enumInfo = enumInfo;
    }

    @Override
    public final IValue.Kind getKind()
    {
        return IValue.Kind.ENUM;
    }

    @Override
    public IEnumInfo getEnumInfo()
    {
        return enumInfo;
    }
    
    @Override
    public IEnumValueInfo getEnumValue()
    {
        // Passes the inherited directFlag to the model's logging read check before returning the
        // current selection.
        this.model.assertReadAccessAndLog(directFlag);
        return this.enumValue;
    }

    @Override
    public boolean accept(
        final IModelVisitor visitor)
    {
        model.assertReadAccess();
        
        // Returns true only when the visitor answers ABORT, so the abort reaches the caller; an
        // enum value has no child atoms to visit.
        if (visitor.visit(this) == IModelVisitor.State.ABORT)
        {
            return true;
        }
        
        return false;
    }

    @Override
    public <T> T accept(
        final IAtomSelector<T> selector)
    {
        return selector.select(this);
    }

    public boolean internalSet(
        final boolean isConnected,
        final IValueOwner valueOwner,
        final IEnumValueInfo enumValue)
    {
        model.assertWriteAccess();
        
        // Change is detected by reference identity, not equals: setting A and then A again gives
        // false, while A and then B gives true.
        final boolean changed = (this.enumValue != enumValue);
        this.enumValue = enumValue;
        
        // The change flag, connection state and owner are handed to Value.internalSetValue, and
        // its result is returned as is.
        return internalSetValue(changed, isConnected, valueOwner);
    }

    @Override
    public void dump(
        final Dumper dumper)
    {
        model.assertReadAccess();
        
        dumper.printLine("ENMV:"+enumInfo.getQMLName()
            +dumper.identity(this)+dumper.living(isConnectedToModel())
            +"#"+astIdentity+"="
            +this.enumValue.getEnumValue());
    }
    
    @Override
    public String toString()
    {
        return "[EnumValue:"+TypeUtil.identityHexHashCode(this)+astIdentity+"]";
    }
}
