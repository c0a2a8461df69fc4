package com.alrarix.tools.ide.apsinfo.ui.views;

/**
 * Selection data carried by {@link PartitionTypeTransfer}.
 */
public class PartitionType {

    /**
     * Identifiers of the selected items
     */
    public int []selectedArray;
    
    /**
     * Number of selected items
     */
    public int NumSelected;
}
