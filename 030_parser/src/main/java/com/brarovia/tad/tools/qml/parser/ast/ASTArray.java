/*
 * Models a bracketed list expression as an ordered list of child expressions and keeps it in step
 * with the document text. When the node has a parser context, add and remove first work out a text
 * range from the bracket and comma positions. They write the edit through the context and shift
 * tree positions, then change the list, reformat the touched range and check that text and tree
 * agree. Detached nodes only change the list. format picks line breaks or single spaces from a
 * width budget, object elements and comments; implAddExtra tags comments as before or after a
 * comma so toSource can put them back.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.antlr.runtime.CommonToken;

/**
 * AST node representing Array expression.
 * <br>
 * For example:<br>
 * <pre>
 * Image {
 *     id: img
 *     source: [20,
 *              "abc",
 *              denominator]
 * }
 * </pre>
 *
 */
public final class ASTArray extends ASTExpression implements Iterable<ASTExpression>
{
    public static final String TOKEN_LBRACKET = "["; //$NON-NLS-1$
    public static final String TOKEN_RBRACKET = "]"; //$NON-NLS-1$
    public static final String TOKEN_COMMA = ","; //$NON-NLS-1$
    public static final char CHAR_COMMA = ','; //$NON-NLS-1$

    /**
     * Column budget for one line of elements in format; the current indent and two more characters
     * are subtracted from it.
     */
    public static final int MAX_TOTAL_WIDTH = 120;

    /**
     * Child expressions in source order; add and remove rely on list order matching text order
     * when they look for the comma between neighbours.
     */
    private final List<ASTExpression> items;


    /**
     * @see List#isEmpty()
     */
    public boolean isEmpty()
    {
        assertReadAccess();
        return items.isEmpty();
    }


    /**
     * @see List#size()
     */
    public int size()
    {
        assertReadAccess();
        return items.size();
    }


    /**
     * @see List#get(int)
     */
    public ASTExpression get(int index)
    {
        assertReadAccess();
        return items.get(index);
    }


    /**
     * @return first element
     */
    public ASTExpression getFirst()
    {
        assertReadAccess();
        // Throws IndexOutOfBoundsException on an empty array, as getLast does.
        return items.get(0);
    }


    /**
     * @return last element
     */
    public ASTExpression getLast()
    {
        assertReadAccess();
        return items.get(items.size() - 1);
    }


    /**
     * @see List#add(int, Object)
     */
    public void add(int pos, ASTExpression... elems)
    {
        // A null or empty argument changes nothing, neither the list nor the text.
        if (elems == null || elems.length <= 0)
        {
            return;
        }
        int len = elems.length;

        // With a context the node belongs to a parsed document, so the text is edited first;
        // without one only the list changes, at the end of the method.
        if (ctx != null)
        {
            ctx.assertWriteAccess();
            int replaceOffset, replaceLength;
            String lineBreakBefore = "\n", //$NON-NLS-1$
                lineBreakAfter = "\n"; //$NON-NLS-1$

            // Every branch inserts, with length 0; they differ only in where the text goes and
            // which separators surround it. An empty array takes the elements right after '[' with
            // plain line breaks.
            if (items.isEmpty())
            {
                replaceOffset = getLeftBracketTokenIndex() + 1;
                replaceLength = 0;
            }
            else if (pos == 0)
            {
                // Inserting in front: the text goes after '[' and ends with a comma, so the old
                // first element follows as the next item.
                replaceOffset = getLeftBracketTokenIndex() + 1;
                replaceLength = 0;
                lineBreakAfter = ",\n"; //$NON-NLS-1$
            }
            else if (pos < items.size())
            {
                // replaceLength briefly holds the offset just past the comma between items pos-1
                // and pos. For [a, b] with pos 1 the comma is at 2, so text goes in at 3 and reads
                // [a,\nx,\n b] before formatting.
                replaceLength = getTokenStartIndex(TOKEN_COMMA,
                    items.get(pos - 1).getStopCharIndex(),
                    items.get(pos).getStartCharIndex()) + 1;
                replaceOffset = replaceLength;
                replaceLength = 0;
                lineBreakAfter = ",\n"; //$NON-NLS-1$
            }
            else
            {
                // Appending: the text goes right after the last element's exclusive stop and
                // begins with the comma that separates it from the new ones; pos equal to size
                // lands here.
                replaceOffset = getLast().getStopCharIndex();
                replaceLength = 0;
                lineBreakBefore = ",\n"; //$NON-NLS-1$
            }
            List<DocumentEdit> edits = new ArrayList<DocumentEdit>(1);
            // The builder is seeded with the insertion offset; its offset and length later bound
            // the range handed to the formatter.
            SourceBuilder sb = new SourceBuilder(replaceOffset);
            sb.append(lineBreakBefore);
            // Every element but the last is followed by a comma and line break; the last gets
            // lineBreakAfter, so the closing separator depends on the branch above.
            for (int i = 0; i < len - 1; i++)
            {
                elems[i].toSource(ctx, sb);
                sb.append(",\n"); //$NON-NLS-1$
            }
            elems[len - 1].toSource(ctx, sb);
            sb.append(lineBreakAfter);
            ASTQML root = getQML();

            edits.add(new DocumentEdit(replaceOffset, replaceLength,
                sb.getSource()));
            // Text is changed and positions shifted before the new elements join the list, so they
            // are not yet part of the tree being shifted; they are then inserted at consecutive
            // indices from pos.
            ctx.applyEdits(edits, null, ASTUtils.toPackedList(elems));
            ASTUtils.shiftPositions(root, this, -1, edits);
            for (ASTExpression elem : elems)
            {
                elem.setParent(this);
                items.add(pos++, elem);
            }
            // Only the newly written range is reformatted, then the context checks the text
            // against the tree.
            ASTUtils.format(root, TextRange.forOffsetLength(sb.getOffset(),
                sb.getLength()));
            ctx.validateTextInSyncWithAST();
            return;
        }
        // Detached arrays skip all text work; the elements keep their order starting at pos.
        for (ASTExpression elem : elems)
        {
            elem.setParent(this);
            items.add(pos++, elem);
        }
    }


    /**
     * Appends at the end, which takes the after-the-last-element branch for a non-empty attached
     * array.
     */
    public void add(ASTExpression... elems)
    {
        add(items.size(), elems);
    }


    /**
     * @see List#remove(int)
     */
    public ASTExpression remove(int pos)
    {
        ASTExpression elem;

        if (ctx != null)
        {
            ctx.assertWriteAccess();
            elem = items.get(pos);
            int replaceOffset, replaceLength;
            List<DocumentEdit> edits = new ArrayList<DocumentEdit>(1);

            // The removed range starts at the element or, for any element but the first, at the
            // comma before it, so that separator goes too.
            replaceOffset = elem.getStartCharIndex();
            if (pos > 0)
            {
                replaceOffset = getTokenStartIndex(TOKEN_COMMA,
                    items.get(pos - 1).getStopCharIndex(), replaceOffset);
            }
            replaceLength = elem.getStopCharIndex();
            // Only a first element that has followers also takes its trailing comma; a sole
            // element removes just its own text.
            if (pos == 0 && pos < items.size() - 1)
            {
                replaceLength = getTokenStartIndex(TOKEN_COMMA,
                    replaceLength,
                    items.get(pos + 1).getStartCharIndex()) + 1;
            }
            // replaceLength held the exclusive end until here. For [a, b, c], removing b gives
            // offset 2, end 5, length 3, leaving [a, c]; removing a gives offset 1, end 3, leaving
            // [ b, c] for the formatter.
            replaceLength -= replaceOffset;
            elem = items.remove(pos);

            ASTQML root = getQML();

            edits.add(new DocumentEdit(replaceOffset, replaceLength,
                "")); //$NON-NLS-1$
            // The context gets the identities gathered from the removed subtree; the whole array
            // is reformatted because its separators moved.
            ctx.applyEdits(edits, ASTUtils.collectAllIdentities(elem), null);
            ASTUtils.shiftPositions(root, edits);
            ASTUtils.format(root, TextRange.forOffsetLength(getStartCharIndex(),
                getStopCharIndex() - getStartCharIndex()));
            ctx.validateTextInSyncWithAST();
        }
        else
        {
            elem = items.remove(pos);
        }
        // Both paths detach the element before returning it.
        elem.detach();
        return elem;
    }


    public boolean remove(ASTExpression elem)
    {
        // Write access is asserted even for a detached array; the element is found with
        // List.indexOf, so by equals, and a non-child returns false with no text change.
        assertWriteAccess();
        int pos;

        if ((pos = items.indexOf(elem)) != -1)
        {
            remove(pos);
            return true;
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        // SKIP means do not descend but let siblings continue (false); ABORT propagates as true to
        // every caller.
        switch (visitor.visit(this))
        {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        int errorIndex = 0;

        for (ASTExpression child : items)
        {
            // acceptErrors visits error nodes that precede the child and advances errorIndex; a
            // negative result or an aborting child stops the walk.
            if ((errorIndex = acceptErrors(visitor, child, errorIndex)) < 0
                || child.accept(visitor))
            {
                return true;
            }
        }
        // Error nodes after the last child are visited before leave.
        if (acceptErrors(visitor, null, errorIndex) < 0)
        {
            return true;
        }
        if (visitor.leave(this) == ASTVisitor.State.ABORT)
        {
            return true;
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<ASTExpression> iterator()
    {
        return new Itr();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ASTArray duplicate()
    {
        return new ASTArray(this);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isArray()
    {
        assertReadAccess();
        return true;
    }


    public ASTArray()
    {
        super(null, 91);
        items = new ArrayList<ASTExpression>();
    }


    ASTArray(IQMLParserContext context, CommonToken token)
    {
        super(context, 91);
        items = new ArrayList<ASTExpression>();
    }


    private ASTArray(ASTArray array)
    {
        super(array);
        items = new ArrayList<ASTExpression>(array.size());
        for (ASTExpression item : array.items)
        {
            // Each item is copied through duplicate with this new array as its parent.
            items.add((ASTExpression)duplicate(item, this));
        }
    }


    @Override
    ASTElement appendChild(Object obj)
    {
        // Used while the parser builds the tree: appends without editing text or asserting write
        // access.
        ASTExpression child = processExpressionChild(obj, this);

        items.add(child);
        return child;
    }


    @SuppressWarnings("nls")
    @Override
    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);
        // Checks that '[' sits at the start and ']' just before the exclusive stop.
        checkToken(getLeftBracketTokenIndex(), TOKEN_LBRACKET, isStrict);
        checkToken(getRightBracketTokenIndex(), TOKEN_RBRACKET, isStrict);
    }


    @Override
    protected final void implAddExtra(ASTExtra child)
    {
        super.implAddExtra(child);
        if (isComment(child))
        {
            ASTComment comment = (ASTComment)child;
            int start;
            int i;

            if (ctx != null && (start = getStartCharIndex()) > 0
                && (i = child.getStartCharIndex()) > 0)
            {
                String txt = ctx.getText();
                char ch;

                do
                {
                    if (--i <= start)
                    {
                        break;
                    }
                    ch = txt.charAt(i);
                    if (ch == CHAR_COMMA)
                    {
                        comment.setPosition(ASTComment.Position.AFTER_SEPARATOR);
                        return;
                    }
                }
                while (ch <= ' ');
            }
            comment.setPosition(ASTComment.Position.BEFORE_SEPARATOR);
        }
    }


    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#toSource(com.brarovia.tad.tools.qml.parser.IQMLParserContext, com.brarovia.tad.tools.qml.parser.ast.SourceBuilder)
     */
    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb)
    {
        startToSource(ctx, sb);
        sb.append(TOKEN_LBRACKET);
        String sep = ""; //$NON-NLS-1$

        for (ASTExpression item : items)
        {
            // Comments tagged before the separator are written ahead of the comma, matching how
            // implAddExtra classified them.
            sb.appendComments(item, ASTComment.Position.BEFORE_SEPARATOR);
            sb.append(sep);
            item.toSource(ctx, sb);
            sep = TOKEN_COMMA;
        }
        sb.appendRemainingComments(this);
        sb.append(TOKEN_RBRACKET);
        // stopIndex becomes the builder index after ']', which keeps the stop exclusive.
        stopIndex = sb.getIndex();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean matches(ASTElement element)
    {
        return element instanceof ASTArray;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected final void merge(ASTElement element)
    {
        // A node of another type gives null, and that null is passed on to mergeIdentity and
        // mergeList.
        ASTArray old = (matches(element) ? (ASTArray)element : null);

        mergeIdentity(old);
        ASTUtils.mergeList(items, old != null ? old.items : null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected final void format(final IFormatterContext fc)
    {
        int afterLeftBracketIndex = getLeftBracketTokenIndex();
        // When a bracket is not found (-1), the start and stop indices stand in for the bracket
        // positions.
        afterLeftBracketIndex = (afterLeftBracketIndex != -1 ? afterLeftBracketIndex
            + TOKEN_LBRACKET.length()
            : getStartCharIndex());
        int beforeRightBracketIndex = getRightBracketTokenIndex();
        beforeRightBracketIndex = (beforeRightBracketIndex != -1 ? beforeRightBracketIndex
            : getStopCharIndex());

        ASTElement parent = getParent();
        ReadIterable<ASTExtra> arrayExtras = getExtras();

        if (!isEmpty())
        {
            fc.incrementIndent();
            int lineLength = 0;
            int elementLenth = 0;

            // Width left on a line; with indent 2 that is 120 - 8 - 2 = 110.
            int maxWidth = MAX_TOTAL_WIDTH
                - fc.getIndent() * "    ".length() //$NON-NLS-1$
                - 2;

            ASTElement pElement = null;
            boolean isAfterComment = false;

            for (int i = 0; i < size(); i++)
            {
                isAfterComment = false;
                ASTElement element = get(i);

                // Estimated from the element's span in the current text plus two, room for a comma
                // and a space, not from the formatted output.
                elementLenth = element.getStopCharIndex()
                    - element.getStartCharIndex() + 2;
                if (i == 0)
                {
                    int spaceStop = element.getStartCharIndex();

                    // Start 0 makes any array comment before the first element count.
                    isAfterComment = isElementAfterComment(arrayExtras, 0,
                        spaceStop);

                    // Break when the running width would pass maxWidth; lineLength restarts at 0
                    // and then gets this element's length. With maxWidth 110 and 100 used, a span
                    // of 9 (length 11) moves to a new line.
                    if (lineLength + elementLenth > maxWidth)
                    {
                        fc.resolve(afterLeftBracketIndex,
                            element.getStartCharIndex(),
                            IFormatterContext.Space.NEW_LINE);
                        lineLength = 0;
                    }
                    else if ((element instanceof ASTQMLObject) || isAfterComment)
                    {
                        fc.resolve(afterLeftBracketIndex,
                            element.getStartCharIndex(),
                            IFormatterContext.Space.NEW_LINE);
                        lineLength = 0;
                    }
                    else
                    {
                        fc.resolve(afterLeftBracketIndex,
                            element.getStartCharIndex(),
                            IFormatterContext.Space.SINGLE_SPACE);
                    }
                }
                else
                {
                    int spaceStart = get(i - 1).getStopCharIndex();
                    int spaceStop = element.getStartCharIndex();

                    isAfterComment = isElementAfterComment(arrayExtras,
                        spaceStart, spaceStop);

                    if (lineLength + elementLenth > maxWidth)
                    {
                        formatCommaSpace(fc, spaceStart, spaceStop, IFormatterContext.Space.NEW_LINE);
                        lineLength = 0;
                    }
                    else if ((element instanceof ASTQMLObject)
                        || (pElement instanceof ASTQMLObject)
                        || isAfterComment)
                    {
                        // An object gets a line of its own, and so does the element after it or
                        // after a comment.
                        formatCommaSpace(fc, spaceStart, spaceStop, IFormatterContext.Space.NEW_LINE);
                        lineLength = 0;
                    }
                    else
                    {
                        formatCommaSpace(fc, spaceStart, spaceStop, IFormatterContext.Space.SINGLE_SPACE);
                    }
                }
                lineLength += elementLenth;
                // The element's own content is formatted after the space before it is decided.
                fc.resolve(element);
                pElement = element;
            }
            isAfterComment = isElementAfterComment(arrayExtras,
                pElement.getStopCharIndex(), beforeRightBracketIndex);
            // ']' goes on its own line after an object or a trailing comment, or when the array
            // belongs directly to an object; the indent is lowered first so the bracket uses the
            // outer level.
            if ((pElement instanceof ASTQMLObject) || isAfterComment)
            {
                fc.decrementIndent();
                fc.resolve(getLast(), beforeRightBracketIndex,
                    IFormatterContext.Space.NEW_LINE);
            }
            else
            {
                fc.decrementIndent();
                if (parent instanceof ASTQMLObject)
                {
                    fc.resolve(getLast(), beforeRightBracketIndex,
                        IFormatterContext.Space.NEW_LINE);
                }
                else
                {
                    fc.resolve(getLast(), beforeRightBracketIndex,
                        IFormatterContext.Space.SINGLE_SPACE);
                }
            }
        }
        //empty array: line break inside when owned by an object or holding extras
        else
        {
            if (parent instanceof ASTQMLObject)
            {
                fc.resolve(afterLeftBracketIndex, beforeRightBracketIndex,
                    IFormatterContext.Space.NEW_LINE);
            }
            else if (arrayExtras == null)
            {
                // With no extras and a non-object parent the brackets close up as [].
                fc.resolve(afterLeftBracketIndex, beforeRightBracketIndex,
                    IFormatterContext.Space.NONE);
            }
            else
            {

                fc.resolve(afterLeftBracketIndex, beforeRightBracketIndex,
                    IFormatterContext.Space.NEW_LINE);
            }
        }
    }


    /**
     * True when any comment among the array's extras starts strictly between the two indices; null
     * extras give false.
     */
    private boolean isElementAfterComment(ReadIterable<ASTExtra> arrayExtras,
        Integer startIndex, int endIndex)
    {
        boolean isAfterComment = false;

        if (arrayExtras != null)
        {
            for (ASTExtra astExtra : arrayExtras)
            {
                if (astExtra instanceof ASTComment && astExtra.startIndex > startIndex
                    && astExtra.startIndex < endIndex)
                {
                    isAfterComment = true;
                    break;
                }
            }
        }
        return isAfterComment;
    }


    private void formatCommaSpace(IFormatterContext fc, int spaceStart,
        int spaceStop, IFormatterContext.Space space)
    {
        // A -1 result means no comma lies in the gap, and the whole gap takes the requested
        // spacing; otherwise the comma is pulled against the previous element and the spacing goes
        // after it.
        int commaIndex = getTokenStartIndex(TOKEN_COMMA, spaceStart, spaceStop);

        if (commaIndex == -1)
        {
            fc.resolve(spaceStart, spaceStop, space);
        }
        else
        {
            fc.resolve(spaceStart, commaIndex, IFormatterContext.Space.NONE);
            fc.resolve(commaIndex, TOKEN_COMMA, spaceStop, space);
        }
    }


    protected int getLeftBracketTokenIndex()
    {
        // getSafeIndex is given the expected position and token text; format treats a -1 result as
        // absent.
        return getSafeIndex(getStartCharIndex(), TOKEN_LBRACKET);
    }


    protected int getRightBracketTokenIndex()
    {
        return getSafeIndex(getStopCharIndex() - TOKEN_RBRACKET.length(),
            TOKEN_RBRACKET);
    }

    /**
     * Reads the live list by index on every call, so changes during iteration are seen, not
     * reported; it asserts no access, and next past the end turns IndexOutOfBoundsException into
     * NoSuchElementException.
     */
    private class Itr implements Iterator<ASTExpression>
    {
        private int cursor = 0;


        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext()
        {
            if (cursor != items.size())
            {
                return true;
            }
            return false;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public ASTExpression next()
        {
            try
            {
                return items.get(cursor++);
            }
            catch (IndexOutOfBoundsException e)
            {
                throw new NoSuchElementException();
            }
        }


        /*
         * (non-Javadoc)
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove()
        {
            // Removal through the iterator is refused; ASTArray.remove is the path that also edits
            // the text.
            throw new UnsupportedOperationException();
        }

    }
}
