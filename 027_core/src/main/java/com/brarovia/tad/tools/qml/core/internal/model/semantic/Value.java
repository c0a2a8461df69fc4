package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.parser.IIdentity;

/**
 * Common implementation base class for values.
 */
@SuppressWarnings("restriction")
public abstract class Value implements IValue, Dumper.Dumpable {

    /**
     * The model to which this value belongs.
     */

    protected final SemanticModel model;
    protected final IIdentity astIdentity;

    /**
     * True if this value is accessible within model tree.
     */
    private boolean isConnected;

    /**
     * {@link IValueOwner} that we belong to.
     */
    private IValueOwner valueOwner;

    /**
     * Flag for this value.
     */
    protected final IFlag directFlag = new IFlag() {

        @Override
        public String toString() {
            // Names the flag after its value so that logs and dumps show which value it belongs
            // to.
            return Value.this.toString() + ":direct";
        }
    };

    /**
     * Create a new value that does not belong to any object.
     */
    protected Value(SemanticModel model, IIdentity astIdentity) {
        this.model = model;
        this.astIdentity = astIdentity;
    }

    @Override
    public final SemanticModel getModel() {
        return model;
    }

    @Override
    public final IFlag getDirectFlag() {
        return directFlag;
    }

    /**
     * Checks whether the value is connected to the model or not.
     * 
     * @note Note that a value might be disconnected from the model even though all dirty flags issued by that value are not |unobserved|
     * yet.
     * 
     * @return true if the object is connected to a root member.
     */
    @Override
    public final boolean isConnectedToModel() {
        model.assertReadAccessAndLog(directFlag);
        return isConnected;
    }

    @Override
    public final IValueOwner getOwner() {
        model.assertReadAccessAndLog(directFlag);
        return valueOwner;
    }


    public IIdentity getASTIdentity() {
        return astIdentity;
    }

    /**
     * Updates the connection state and owner of this value and marks its flag dirty.
     * 
     * @return true if inheritedDirect is set or the connection state or owner changed
     */
    protected final boolean internalSetValue(boolean inheritedDirect, boolean newIsConnected, IValueOwner newValueOwner) {
        model.assertWriteAccess();
        // Owner is compared by identity, so an equal but distinct owner still counts as a change.
        boolean direct = inheritedDirect || isConnected != newIsConnected || valueOwner != newValueOwner;
        this.isConnected = newIsConnected;
        this.valueOwner = newValueOwner;
        this.model.addDirty(direct, directFlag);
        return direct;
    }

}
