/*
 * Implements the action model object. The id is kept in a field, while the type and the system
 * flag are packed into bits of the inherited eFlags word. Through setType and setSystem, changing
 * either value rewrites the other, so a SYSTEM type and a true system flag stay in step;
 * setTypeGen and setSystemGen change only one of them. Reflective access by feature number routes
 * 0, 1 and 2 to id, type and system, and each setter fires a SET notification when listeners are
 * attached.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.ActionTypeKind;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class ActionImpl extends EObjectImpl implements Action {
    /**
     * The default value of the '{@link #getId() <em>Id</em>}' attribute.
     * 
     * @see #getId()
     */
    protected static final String ID_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
     * 
     * @see #getId()
     */
    protected String id = ID_EDEFAULT;

    /**
     * The default value of the '{@link #getType() <em>Type</em>}' attribute.
     * 
     * @see #getType()
     */
    protected static final ActionTypeKind TYPE_EDEFAULT = ActionTypeKind.USER;

    /**
     * The bit offset of the '{@link #getType() <em>Type</em>}' attribute within the flags.
     * 
     * @see #getType()
     */
    protected static final int TYPE_EFLAG_OFFSET = 8;
    /**
     * The USER default's ordinal moved to the flag position; eIsSet compares the masked flags
     * against this.
     */
    protected static final int TYPE_EFLAG_DEFAULT = TYPE_EDEFAULT.ordinal() << TYPE_EFLAG_OFFSET;


    /**
     * Cached once, so reading the type does not clone a fresh values() array on every call.
     */
    private static final ActionTypeKind[] TYPE_EFLAG_VALUES = ActionTypeKind.values();

    /**
     * Mask for the type: the single bit at position 8, just below the system bit at position 9.
     */
    protected static final int TYPE_EFLAG = 0x1 << TYPE_EFLAG_OFFSET;

    /**
     * The default value of the '{@link #isSystem() <em>System</em>}' attribute.
     * 
     * @see #isSystem()
     */
    protected static final boolean SYSTEM_EDEFAULT = false;

    /**
     * The flag bit representing the '{@link #isSystem() <em>System</em>}' attribute.
     * 
     * @see #isSystem()
     */
    protected static final int SYSTEM_EFLAG = 1 << 9;

    protected ActionImpl() {
        super();
    }

    protected EClass eStaticClass() {
        return AppDescriptorPackage.Literals.ACTION;
    }

    public String getId() {
        return id;
    }

    public void setId(String newId) {
        String oldId = id;
        id = newId;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 0, oldId, id));
    }

    public ActionTypeKind getType() {
        // Masks the type bit and shifts it down to index the cached literals. For example, eFlags
        // 0x300 masks to 0x100, which shifts to index 1.
        return TYPE_EFLAG_VALUES[(eFlags & TYPE_EFLAG) >>> TYPE_EFLAG_OFFSET];
    }

    public void setType(ActionTypeKind value) {
        // Each inner setter notifies on its own, so listeners can see two SET events, with the
        // type first.
        setTypeGen(value);
        setSystemGen(value == ActionTypeKind.SYSTEM);
    }

    /**
     * Sets the type without updating the system flag.
     */
    public void setTypeGen(ActionTypeKind newType) {
        // Read before the write so that the notification can carry the old value.
        ActionTypeKind oldType = TYPE_EFLAG_VALUES[(eFlags & TYPE_EFLAG) >>> TYPE_EFLAG_OFFSET];
        // A null type stores the USER default, and the notification then reports USER as the new
        // value.
        if (newType == null) {
            newType = TYPE_EDEFAULT;
        }
        // Clears only the type bit, then ORs in the new ordinal, leaving the system bit and the
        // other flag bits untouched.
        eFlags = (eFlags & ~TYPE_EFLAG) | (newType.ordinal() << TYPE_EFLAG_OFFSET);
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 1, oldType, newType));
    }

    public boolean isSystem() {
        return ((eFlags & SYSTEM_EFLAG) != 0);
    }

    public void setSystem(boolean value) {
        setSystemGen(value);
        // True maps to SYSTEM and false to USER, so setSystem(false) also resets a SYSTEM type.
        setTypeGen(value ? ActionTypeKind.SYSTEM : ActionTypeKind.USER);
    }

    /**
     * Sets the system flag without updating the type.
     */
    public void setSystemGen(boolean newSystem) {
        boolean oldSystem = (eFlags & SYSTEM_EFLAG) != 0;
        if (newSystem)
            eFlags |= SYSTEM_EFLAG;
        else
            eFlags &= ~SYSTEM_EFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 2, oldSystem, newSystem));
    }

    /**
     * These feature numbers match the ids passed to ENotificationImpl in the setters; any other id
     * goes to the superclass.
     */
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
        case 0:
            return getId();
        case 1:
            return getType();
        case 2:
            return isSystem();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
        case 0:
            setId((String)newValue);
            return;
        case 1:
            setType((ActionTypeKind)newValue);
            return;
        case 2:
            // Unboxes the Boolean, so a null value here throws NullPointerException.
            setSystem((Boolean)newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    public void eUnset(int featureID) {
        switch (featureID) {
        case 0:
            setId(ID_EDEFAULT);
            return;
        case 1:
            // Goes through setType, so unsetting the type also clears the system flag.
            setType(TYPE_EDEFAULT);
            return;
        case 2:
            // Goes through setSystem, so unsetting the flag also puts the type back to USER.
            setSystem(SYSTEM_EDEFAULT);
            return;
        }
        super.eUnset(featureID);
    }

    public boolean eIsSet(int featureID) {
        switch (featureID) {
        case 0:
            // With a null default, this reduces to id != null.
            return ID_EDEFAULT == null ? id != null : !ID_EDEFAULT.equals(id);
        case 1:
            // True whenever the stored type bit differs from the encoded USER default.
            return (eFlags & TYPE_EFLAG) != TYPE_EFLAG_DEFAULT;
        case 2:
            return ((eFlags & SYSTEM_EFLAG) != 0) != SYSTEM_EDEFAULT;
        }
        return super.eIsSet(featureID);
    }

    @Override
    public String toString() {
        // A proxy prints only the superclass form, without attribute values.
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (id: ");
        result.append(id);
        result.append(", type: ");
        result.append(TYPE_EFLAG_VALUES[(eFlags & TYPE_EFLAG) >>> TYPE_EFLAG_OFFSET]);
        result.append(", system: ");
        result.append((eFlags & SYSTEM_EFLAG) != 0);
        result.append(')');
        return result.toString();
    }
} // ActionImpl
