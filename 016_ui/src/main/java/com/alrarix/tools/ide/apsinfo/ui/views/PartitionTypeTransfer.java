/*
 * Lets partition selections travel through SWT drag and drop as raw bytes. The transfer is a
 * single shared instance, registered under one type name whose ID is obtained when the class
 * loads. javaToNative writes a PartitionType as a count followed by that many ints. nativeToJava
 * reads back as many such records as the bytes hold and returns them as an array.
 */
package com.alrarix.tools.ide.apsinfo.ui.views;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfer type for dragging and dropping partition selections.
 */
public class PartitionTypeTransfer extends ByteArrayTransfer {


	private static final String MYTYPENAME = "process_threads";
    /**
     * Static fields initialize in order, so the type ID is registered before the shared instance
     * is created.
     */
    private static final int MYTYPEID = registerType(MYTYPENAME);
    private static PartitionTypeTransfer _instance = new PartitionTypeTransfer();
    
    private PartitionTypeTransfer() {}

    public static PartitionTypeTransfer getInstance() {
        return _instance;
    }

    @Override
    public void javaToNative(Object object, TransferData transferData) {
        // Objects other than PartitionType are ignored, and nothing is written for them.
        if (object == null || !(object instanceof PartitionType)) return;

        if (isSupportedType(transferData)) {
            PartitionType myTypes = (PartitionType) object;
            try {
                // write data to a byte array and then ask super to convert it to native form
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // DataOutputStream writes big-endian 4-byte ints, so NumSelected 2 with IDs 3 and
                // 7 becomes 12 bytes: the count 2, then 3, then 7.
                DataOutputStream writeOut = new DataOutputStream(out);
                // Write number of Selected Item
                writeOut.writeInt(myTypes.NumSelected);
                // Write Selected array
                for (int j = 0; j < myTypes.NumSelected; j++) {
                    // Only the first NumSelected entries are written; any further entries in
                    // selectedArray are left out.
                    writeOut.writeInt(myTypes.selectedArray[j]);
                }
                byte[] buffer = out.toByteArray();
                writeOut.close();
                super.javaToNative(buffer, transferData);
            } catch (IOException e) {
            }
        }
    }

    @Override
    public Object nativeToJava(TransferData transferData) {

        if (isSupportedType(transferData)) {
            byte[] buffer = (byte[]) super.nativeToJava(transferData);
            if (buffer == null) return null;
            PartitionType[] myData = new PartitionType[0];
            try {
                // read back each serialized selection
                ByteArrayInputStream in = new ByteArrayInputStream(buffer);
                DataInputStream readIn = new DataInputStream(in);
                // Records are read until the buffer is exhausted, so several concatenated
                // selections come back as several array elements.
                while (readIn.available() > 0) {
                    PartitionType datum = new PartitionType();
                    // Number of selected items
                    datum.NumSelected = readIn.readInt();
                    datum.selectedArray = new int[ datum.NumSelected];
                    for (int i = 0; i < datum.NumSelected; i++) {
                        datum.selectedArray[i]= readIn.readInt();                        
                    }
                    
                    // The result array grows by one element per record, which keeps the records in
                    // the order they were read.
                    PartitionType[] newMyData = new PartitionType[myData.length + 1];
                    System.arraycopy(myData, 0, newMyData, 0, myData.length);
                    newMyData[myData.length] = datum;
                    myData = newMyData;
                }
                readIn.close();
                return myData;
            } catch (IOException ex) {
                // A buffer that ends partway through a record makes readInt throw, and the whole
                // result is then discarded as null.
                return null;
            }
        }

        return null;
    }


    protected String[] getTypeNames() {
        return new String[]{MYTYPENAME};
    }

    protected int[] getTypeIds() {
        return new int[]{MYTYPEID};
    }

}
