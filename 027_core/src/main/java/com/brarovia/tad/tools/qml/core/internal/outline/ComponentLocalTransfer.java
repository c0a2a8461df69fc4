package com.brarovia.tad.tools.qml.core.internal.outline;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfer used for the local dnd of a component; the dragged value is a {@link String} carried as a byte[].
 */
public class ComponentLocalTransfer extends ByteArrayTransfer {

    private static final String NAME_TRANSFER = "com.brarovia.tad.tools.qml.core.transfer.component"; //$NON-NLS-1$
    /**
     * The id comes from registering the type name once, so every drag source and drop target in
     * this process sees the same id for this transfer.
     */
    private static final int ID_TRANSFER = registerType(NAME_TRANSFER);
    private static final ComponentLocalTransfer DEFAULT = new ComponentLocalTransfer();

    /**
     * @return the single instance of the {@link ComponentLocalTransfer}.
     */
    public static ComponentLocalTransfer getInstance() {
        return DEFAULT;
    }

    /**
     * Private constructor. This Transfer is a singleton.
     */
    private ComponentLocalTransfer() {
        // nothing to do
    }

    @Override
    protected int[] getTypeIds() {
        return new int[] {ID_TRANSFER};
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] {NAME_TRANSFER};
    }

    @Override
    public void javaToNative(final Object object, final TransferData transferData) {
        // The object must be a String; anything else fails this cast. The bytes use the platform
        // default charset, matching the decoding in nativeToJava.
        final byte[] bytes = ((String) object).getBytes();
        super.javaToNative(bytes, transferData);
    }

    @Override
    public Object nativeToJava(final TransferData transferData) {
        final byte[] bytes = (byte[]) super.nativeToJava(transferData);
        // The bytes are decoded with the same default charset used for encoding, so the round trip
        // holds within one process.
        return new String(bytes);
    }
}
