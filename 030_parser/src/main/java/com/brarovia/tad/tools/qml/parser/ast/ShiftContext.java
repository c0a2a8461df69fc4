/*
 * Maps offsets of the document as it was before a batch of edits to offsets after them, so element
 * start and stop indices can be moved without reparsing. The constructor turns an ordered,
 * non-overlapping list of edits into a per-character shift table covering the span from the first
 * edit's offset to the last edit's end. Offsets before that span keep their value, and offsets
 * from its end on move by the net length change. Offsets inside a replaced range collapse onto the
 * last character of the replacement text. The element given as parent is handled separately: its
 * start is left alone and its stop takes the whole net shift.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IShiftContext;

import java.util.List;

public final class ShiftContext implements IShiftContext {

    private final ASTElement parent;
    private final int childIndex;
    /**
     * Shift for each original offset, indexed relative to startIndexForShifting; null when there
     * are no edits.
     */
    private final int[] shiftTable;
    private final int shiftRest;
    private final int startIndexForShifting;
    private final int stopIndexForShifting;

    public ShiftContext(List<DocumentEdit> edits) {
        this(edits, null, -1);
    }

    public ShiftContext(List<DocumentEdit> edits, ASTElement parent, int childIndex) {

        this.parent = parent;
        this.childIndex = childIndex;

        if (!edits.isEmpty()) {

            startIndexForShifting = edits.get(0).getOffset();
            stopIndexForShifting = edits.get(edits.size() - 1).getEnd();

            shiftTable = new int[stopIndexForShifting - startIndexForShifting];

            int actualIndex = 0;
            int actualShift = 0;

            for (DocumentEdit edit : edits) {

                int editShift = edit.getText().length() - edit.getLength();
                int startIndex = edit.getOffset() - startIndexForShifting;

                // Edits must be sorted by offset and must not overlap; actualIndex is the end of
                // the previous edit, relative to the span.
                if (actualIndex > startIndex) {
                    throw new IllegalStateException("Incorrect order of edits: " + actualIndex + " <= "
                            + startIndex);
                }

                int endIndex = edit.getEnd() - startIndexForShifting;

                while (actualIndex < endIndex) {

                    shiftTable[actualIndex++] = actualShift;
                }

                actualShift += editShift;

                // Each slot i inside the replaced range gets the previous shift minus (i -
                // actualPosition), so all of them land on one new offset: replacing [10,13) by
                // "ab" with no earlier edits gives shifts 1, 0, -1, which map 10, 11 and 12 all to
                // 11, while offsets from 13 on shift by -1.
                int actualPosition = startIndex + edit.getText().length() - 1;

                for (int i = startIndex; i < endIndex; i++) {

                    shiftTable[i] -= (i - actualPosition);
                }
            }

            shiftRest = actualShift;

        } else {

            // With no edits, start and stop are both 0, so resolveShiftAtIndex returns 0 for every
            // offset and never reads the null table.
            shiftTable = null;
            shiftRest = 0;
            startIndexForShifting = stopIndexForShifting = 0;
        }
    }

    private int resolveShiftAtIndex(int index) {

        if (index < startIndexForShifting) { // lower
            return 0;
        }

        if (index >= stopIndexForShifting) { // upper
            return shiftRest;
        }

        return shiftTable[index - startIndexForShifting];
    }

    @Override
    public int resolveStartIndex(int originalStartOffset, ASTElement elem) {

        boolean isParent = elem != null && elem == parent;

        if (!isParent && originalStartOffset >= 0) {

            originalStartOffset += resolveShiftAtIndex(originalStartOffset);
        }

        return originalStartOffset;
    }

    @Override
    public int resolveStopIndex(int originalEndOffset, ASTElement elem) {

        if (originalEndOffset >= 0) {

            if (elem != null && elem == parent) { // upper

                originalEndOffset += shiftRest;

            } else {

                // The stop offset is exclusive, so the shift of its last character, end - 1, is
                // used; in the example above an element ending at 13 then ends at 12.
                originalEndOffset += resolveShiftAtIndex(originalEndOffset - 1);
            }
        }

        return originalEndOffset;
    }

    @Override
    public ASTElement getParent() {
        return parent;
    }

    @Override
    public int getChildIndex() {
        return childIndex;
    }
}
