/*
 * Holds parsed children and extras in a placeholder element until they are handed to a real
 * element. appendChild stores the first object in singleChild and later ones in a list created on
 * demand. addExtra pushes each extra down into a child whose character range encloses it, or keeps
 * it on this element. moveChildren then transfers the children and the extras to the target.
 * matches, merge and duplicate throw IllegalStateException, and format does nothing.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Nil extends ASTElement {

    private static final int _NIL = -101;
    // In most cases child is exactly one
    private Object singleChild = null;
    // if more than one child, a new list is used
    private List<Object> children = null;

    /**
     * Constructs a dummy ASTElement whose children will be moved to another element.
     * It behaves like a 'Sink' for any Objects and all of its children will be moved
     * to another element when 'moveChildren' is called.
     *
     * @param context
     *            the non-null context associated with the QMLParser that created this element
     */
    public Nil(IQMLParserContext context) {
        super(context, _NIL);
    }

    @Override
    boolean isNil() {
        return true;
    }

    void destroy() {
        children = null;
    }

    @Override
    void addExtra(ASTExtra child, boolean directly) {
        // The single child is tried first; the list is searched only when the single child does
        // not take the extra.
        if (singleChild instanceof ASTElement
            && isChildFitting((ASTElement)singleChild, child, directly))
        {
            return; // added to the single child
        }
        // With no list there are no further children to try, so the extra stays on this element.
        if (children == null) {
            super.addExtra(child, directly);
            return;
        }
        for (Iterator<Object> iChildIt = children.iterator(); iChildIt.hasNext(); ) {
            Object obj = iChildIt.next();
            if (!(obj instanceof ASTElement)) {
                continue;
            }
            if (isChildFitting((ASTElement)obj, child, directly)) {
                return;
            }
        }
        super.addExtra(child, directly);
    }

    /**
     * An extra fits when it starts inside the parent's [start, stop) span and ends no later than
     * stop. For example, a parent spanning 10..20 takes an extra at 12..15 but not one starting at
     * 20. A fitting extra is added to the parent as a side effect.
     */
    private static boolean isChildFitting(ASTElement parent, ASTExtra child, boolean directly) {
        if (parent.getStartCharIndex() <= child.getStartCharIndex()
            && parent.getStopCharIndex() > child.getStartCharIndex()
            && parent.getStopCharIndex() >= child.getStopCharIndex())
        {
            parent.addExtra(child, directly);
            return true;
        }
        return false;
    }

    @Override
    ASTElement appendChild(Object child) {
        // Returns null for every child. The list is created only for the second child, so a
        // non-null list implies singleChild is set.
        if (child == null) {
            throw new IllegalArgumentException();
        }
        if (singleChild == null) {
            singleChild = child;
        } else {
            if (children == null) {
                children = new ArrayList<Object>();
            }
            children.add(child);
        }
        return null;
    }

    /**
     * Children are moved first, directly and in insertion order; extras follow with directly set
     * to false.
     */
    void moveChildren(ASTElement elem) {
        if (singleChild != null) {
            elem.addChildOrExtra(singleChild, true);
            if(children != null)
            {
                for(Object o : children ) {
                    elem.addChildOrExtra(o, true);
                }
            }
        }
        if (extras != null ) {
            for (ASTExtra err : extras) {
                elem.addChildOrExtra(err, false);
            }
        }
    }

    /**
     * Extras take precedence. With extras present, the result is the sole extra only when there
     * are no children. Without extras, it is the sole child only when no list exists. In all other
     * cases it returns null.
     */
    Object getSingleChildOrError() {
        if (extras != null) {
            if (singleChild == null && extras.size() == 1) {
                return extras.get(0);
            }
        } else {
            if (singleChild != null && children == null) { // error has higher precedence
                return singleChild;
            }
        }
        return null;
    }

    @Override
    public final boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        int errorIndex = 0;
        // The child is visited only when it is an ASTElement, after acceptErrors receives it with
        // the running index. A negative index or a true from the child ends the walk with true.
        if (singleChild != null && singleChild instanceof ASTElement)
        {
            ASTElement child = (ASTElement)singleChild;
            errorIndex = acceptErrors(visitor, child, errorIndex);
            if (errorIndex < 0           // at the end already
                || child.accept(visitor))
            {
                return true;
            }
        }
        // Remaining errors are offered with no child bound, and only a negative index returned
        // here yields true.
        errorIndex = acceptErrors(visitor, null, errorIndex);
        if (errorIndex < 0) {
            return true;
        }
        return false;
    }

    @Override
    protected final boolean matches(ASTElement element) {
        throw new IllegalStateException();
    }

    @Override
    protected final void merge(ASTElement element) {
        throw new IllegalStateException();
    }

    @Override
    public ASTError duplicate() {
        throw new IllegalStateException(
            "The ASTError cannot be duplicated"); //$NON-NLS-1$
    }

    @Override
    protected final void format(IFormatterContext fc) {
        // nothing to format
    }

}
