package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.TextInvocationContext;

/**
 * Invocation context for quick assist at an offset, with a selection length.
 */
public class AssistContext extends TextInvocationContext implements IInvocationContext {

    /**
     * Creates a new assist context.
     * 
     * @param sourceViewer
     *            the source viewer
     * @param offset
     *            the invocation offset
     * @param length
     *            the length of the selection at the invocation offset
     */
    public AssistContext(ISourceViewer sourceViewer, int offset, int length) {
        super(sourceViewer, offset, length);
    }

    @Override
    public int getSelectionOffset() {
        return getOffset();
    }

    @Override
    public int getSelectionLength() {
        // Negative lengths are clamped to 0, so callers never see a negative selection.
        return Math.max(getLength(), 0);
    }
}
