/*
 * Orders Dumper.DumpNode entries by their text through TypeUtil.compare; DumpNode.sortIfNeeded
 * creates one to sort a node's children once Dumper.setSortChildren has marked that node.
 */
package com.brarovia.tad.tools.qml.core.internal.util;

import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.Comparator;

/**
 * Orders dump nodes by their text.
 */
class DumpNodeComparator implements Comparator<Dumper.DumpNode> {

    final Dumper.DumpNode node;

    DumpNodeComparator(Dumper.DumpNode node) {
        this.node = node;
    }

    @Override
    public int compare(Dumper.DumpNode node1, Dumper.DumpNode node2) {
        return TypeUtil.compare(node1.text, node2.text);
    }
}
