/*
 * Holds the current text snapshot and the text flag for a MasterModel. update stores a snapshot
 * from outside and marks the flag only if the text differs or the update is forced. applyEdits
 * checks the edits, lets the master's controller apply them, and keeps the snapshot that comes
 * back. Marking always dirties the text flag before the master's any flag.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;

import java.util.List;

/**
 * Wraps the Text model information and notifies necessary flags. It is a child model of MasterModel.
 */
public final class TextModel {

    private final MasterModel masterModel;

    private TextSnapshot textSnapshot = TextSnapshot.EMPTY;

    private final IFlag textFlag = new IFlag() {

        @Override
        public String toString() {
            return TextModel.this.toString() + ":text"; //$NON-NLS-1$
        }
    };

    TextModel(MasterModel masterModel) {
        this.masterModel = masterModel;
    }

    /**
     * @return true if the text content changed or the update is forced.
     */
    boolean update(TextSnapshot newSnapshot, boolean isForcedUpdate) {

        final TextSnapshot oldSnapshot = this.textSnapshot;
        // The snapshot is replaced even when the text is equal, so a new caret offset is kept
        // without firing the flag.
        this.textSnapshot = newSnapshot;

        if (!isForcedUpdate && TypeUtil.equals(oldSnapshot.getText(), this.textSnapshot.getText())) {
            // No content change
            return false;
        }

        this.markDirtyTextFlag();

        return true;
    }

    public IFlag getTextFlag() {
        return this.textFlag;
    }

    TextSnapshot getTextSnapshot() {
        return this.textSnapshot;
    }

    public String getText() {
        this.masterModel.assertReadAccessAndLog(this.textFlag);
        return this.textSnapshot.getText();
    }

    public int getTextCaretOffset() {
        // No access check is made and no flag is logged, unlike getText.
        return this.textSnapshot.getTextCaretOffset();
    }

    /**
     * @param edits list of edits which should be already sorted by offset.
     */
    void applyEdits(final List<DocumentEdit> edits) {
        this.masterModel.assertWriteAccess();

        this.assertValidEdits(edits);

        // An empty list leaves the snapshot as it is and fires nothing.
        if (!edits.isEmpty()) {
            this.textSnapshot = this.masterModel.controller.applyEdits(edits);
            this.markDirtyTextFlag();
        }
    }

    private void markDirtyTextFlag() {
        this.masterModel.addDirty(this.textFlag);
        this.masterModel.markUpToAnyFlag();
    }

    private void assertValidEdits(final List<DocumentEdit> edits) {
        // Edits must be sorted and must not overlap; touching edits and zero-length inserts are
        // allowed. An edit at offset 10 with length 5 ends at 15, so a next edit at 15 passes and
        // one at 14 throws.
        int lastEnd = 0;
        for (DocumentEdit editInSort : edits) {
            if (lastEnd > editInSort.getOffset()) {
                throw new RuntimeException("Incorrect FormatEdit offset: " + lastEnd + " <= " + editInSort.getOffset()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (editInSort.getLength() < 0) {
                throw new RuntimeException("Incorrect FormatEdit length: " + editInSort.getLength()); //$NON-NLS-1$
            }

            lastEnd = editInSort.getOffset() + editInSort.getLength();
        }
    }

    boolean equalsCurrentTextSnapshot(TextSnapshot snapshot) {
        // Compares whole snapshots, not just their text.
        return TypeUtil.equals(this.textSnapshot, snapshot);
    }
}
