/*
 * Holds a copy of a document's text together with a caret range, so editor states can be stored
 * and compared by value. equals and hashCode both use the text and the range, making two snapshots
 * of the same content and caret equal. The factory methods build a zero-length range at the caret;
 * the viewer variant first converts the widget caret offset to a document offset with
 * getUnfoldedOffset.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

/**
 * Immutable object that encapsulates a given text content and a current text range.
 */
public final class TextSnapshot
{

    /**
     * Shared snapshot of empty text with TextRange.EMPTY.
     */
    public static final TextSnapshot EMPTY = new TextSnapshot("", TextRange.EMPTY);

    private final String text;
    private final TextRange range;

    public TextSnapshot(String text, TextRange range)
    {
        // Null arguments are replaced, so hashCode and toString can use both fields without null
        // checks.
        this.text = (text != null) ? text : "";
        this.range = (range != null) ? range : TextRange.EMPTY;
    }

    public TextSnapshot(TextRange range, IDocument document)
    {
        // document.get() takes the content at this moment; later edits to the document do not
        // change the snapshot.
        this.text = (document != null) ? document.get() : "";
        this.range = range;
    }

    /**
     * Returns the text of the editor.
     */
    public String getText()
    {
        return text;
    }

    /**
     * Returns the caret offset in the text.
     */
    public int getTextCaretOffset()
    {
        return range.getOffset();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof TextSnapshot))
        {
            return false;
        }

        final TextSnapshot other = (TextSnapshot)obj;
        if (TypeUtil.equals(text, other.text) && TypeUtil.equals(range, other.range))
        {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        int hash = 23;
        hash = (hash * 31) + text.hashCode();
        hash = (hash * 31) + range.hashCode();
        return hash;
    }

    @Override
    public String toString()
    {
        // Prints text length, offset and range length rather than the text, for example
        // "[TextSnapshot:120,5,0]".
        return new StringBuilder().append("[TextSnapshot:").append(text.length()).append(",").append(range.getOffset())
                .append(",").append(range.getLength()).append("]").toString();
    }

    public static TextSnapshot createTextSnapshot(ITextViewer sourceViewer, IDocument document)
    {
        // The widget's caret offset counts only visible text, so it is mapped to an offset in the
        // full document; without a viewer the caret is taken as 0.
        int offset = (sourceViewer != null) ? SemanticModelUtils.getUnfoldedOffset(sourceViewer, sourceViewer
                .getTextWidget().getCaretOffset()) : 0;
        return createTextSnapshot(document, offset);
    }

    public static TextSnapshot createTextSnapshot(IDocument document, int offset)
    {
        // Zero-length range: a caret position with no selection.
        TextRange range = TextRange.forOffsetLength(offset, 0);

        return new TextSnapshot(range, document);
    }
}
