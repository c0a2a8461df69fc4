/*
 * Parser context whose text is the StringBuilder passed to the constructor, held by reference,
 * with edits written straight into it.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;

import java.util.List;

final class StringBuilderParserContext extends AbstractParserContext
{
    private final StringBuilder content;

    StringBuilderParserContext(StringBuilder sb)
    {
        content = sb;
    }

    @Override
    public String getText()
    {
        return content.toString();
    }

    @Override
    public void applyEdits(List<DocumentEdit> edits, List<Object> allOldElements, List<ASTElement> newRootElements)
    {
        // Edits are applied from last to first so that replacing a later range cannot move the
        // offsets of earlier ones; this relies on the list being sorted by offset.
        for (int i = edits.size()-1; i >= 0; i--) {
            DocumentEdit de = edits.get(i);
            content.replace(de.getOffset(), de.getEnd(), de.getText());
        }
    }
}
