/*
 * Accumulates generated source text and reports positions in it as absolute offsets by adding the
 * base offset given at construction to the builder length. The append methods that take a string
 * return the offset where the appended text begins, so callers can record element start indices
 * while writing. The comment helpers pick ASTComment extras of an element that have no parser
 * context and fall within optional index bounds, and each selected comment writes itself into this
 * builder through toSource.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

final class SourceBuilder
{
    private final StringBuilder builder;
    private final int offset;

    public SourceBuilder(int offset)
    {
        this.offset = offset;
        builder = new StringBuilder();
    }

    public int getOffset()
    {
        return offset;
    }

    public int getIndex()
    {
        return offset + builder.length();
    }

    /**
     * Gives the index the builder would end at if trailing characters up to and including space,
     * which covers newlines and tabs, were dropped, without changing the content; an empty or
     * all-whitespace builder yields offset.
     */
    public int getTrimmedIndex()
    {
        int i = builder.length() - 1;
        while (i >= 0 && builder.charAt(i) <= ' ')
        {
            i--;
        }
        return offset + i + 1;
    }

    /**
     * Like getTrimmedIndex, but it also cuts off the trailing whitespace, so the next append
     * follows the last visible character.
     */
    public int trim()
    {
        int i = builder.length() - 1;
        while (i >= 0 && builder.charAt(i) <= ' ')
        {
            i--;
        }
        builder.setLength(i + 1);
        return offset + i + 1;
    }

    public int append(String text)
    {
        int index = getIndex();
        this.builder.append(text);
        return index;
    }

    /**
     * Returns the index of the opening quote; text goes between the two quotes as given.
     */
    public int appendStringLiteral(String text, char quoteChar)
    {
        int index = getIndex();
        this.builder.append(quoteChar);
        this.builder.append(text);
        this.builder.append(quoteChar);
        return index;
    }

    public void append(char ch)
    {
        this.builder.append(ch);
    }

    public int getLength()
    {
        return builder.length();
    }

    public String getSource()
    {
        return builder.toString();
    }

    void appendComments(ASTElement elem, int beforeIndex)
    {
        appendComments(elem.getContext(), elem, -1, beforeIndex, ASTComment.Position.ANY);
    }

    void appendComments(ASTElement beforeElem)
    {
        appendComments(beforeElem, ASTComment.Position.ANY);
    }

    /**
     * Writes the comments held by beforeElem's parent that stop at or before beforeElem starts;
     * nothing is written for a null element or one without a parent.
     */
    void appendComments(ASTElement beforeElem, ASTComment.Position position)
    {
        if (beforeElem != null)
        {
            ASTElement parent = beforeElem.getParent();
            if (parent != null)
            {
                appendComments(parent.getContext(), parent, -1, beforeElem.getStartCharIndex(), position);
            }
        }
    }

    void appendRemainingComments(ASTElement elem)
    {
        appendComments(elem.getContext(), elem, -1, -1, ASTComment.Position.ANY);
    }

    private void appendComments(IQMLParserContext ctx, ASTElement elem, int afterIndex, int beforeIndex,
            ASTComment.Position position)
    {
        if (elem.extras == null)
        {
            return;
        }

        for (ASTExtra extra : elem.extras)
        {
            // A bound of -1 is switched off; otherwise an extra qualifies only if it starts after
            // afterIndex and stops at or before beforeIndex.
            if (extra.getContext() == null // not from the document
                    && (afterIndex == -1 || afterIndex < extra.getStartCharIndex()) // after index
                    && (beforeIndex == -1 || extra.getStopCharIndex() <= beforeIndex) // before
                                                                                      // index
                    && ASTElement.isComment(extra))
            {

                ASTComment comment = (ASTComment) extra;
                if (comment.getPosition() == position || position == ASTComment.Position.ANY)
                {
                    comment.toSource(ctx, this);
                }
            }
        }
    }

    /**
     * Scans backwards over whitespace only: true if a newline comes before any visible character,
     * so "x\n  " gives true, while "x " or an empty builder gives false.
     */
    public final boolean endsWithEOL()
    {
        for (int i = builder.length()-1; i >= 0; i--) {
            char ch = builder.charAt(i);
            if (ch == '\n')
            {
                return true;
            }
            if (ch > ' ')
            {
                break;
            }
        }
        return false;
    }
}
