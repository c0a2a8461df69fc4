/*
 * Holds an ordered list of child configuration elements and exposes itself as a java.util.List of
 * them. The add, set and remove methods keep each AbstractElement child's parent link in step,
 * pointing it here on insert and clearing it on removal. Iterators and views are read-only, so
 * changes have to go through those methods. Static factories create SECTION containers and attach
 * them to a parent container when one is given.
 */
package com.brarovia.tad.tools.qml.core.internal.conf;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ParentElement extends AbstractElement<List<Element<?>>> implements List<Element<?>> {
    protected List<Element<?>> content = new LinkedList<Element<?>>();

    protected ParentElement(Type type, String name) {
        super(type, name);
    }

    public List<Element<?>> getContent() {
        // Live read-only view: later changes show through it, and any mutation through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(content);
    }

    public void visit(ElementVisitor visitor) {
        // Children are reached only when the visitor accepts this element; each direct child is
        // then passed to accept in list order.
        if (visitor.accept(this)) {
            for (Element<?> element : content) {
                visitor.accept(element);
            }
        }
    }

    public int size() {
        return content.size();
    }

    public boolean isEmpty() {
        return content.isEmpty();
    }

    public boolean contains(final Object o) {
        return content.contains(o);
    }

    @Override
    public Iterator<Element<?>> iterator() {
        return getContent().iterator();
    }

    public Object[] toArray() {
        return content.toArray(new Element<?>[content.size()]);
    }

    public <T> T[] toArray(T[] a) {
        return content.toArray(a);
    }

    public boolean add(Element<?> element) {
        // Null is rejected with false; the parent link is set only after the list has accepted the
        // element.
        if (element != null) {
            boolean added = content.add(element);
            if (added && element instanceof AbstractElement) {
                ((AbstractElement<?>) element).setParent(this);
            }

            return added;
        } else {
            return false;
        }
    }

    public boolean remove(final Object o) {
        boolean removed = content.remove(o);
        // Removes only the first equal child, and clears its parent link only when something was
        // removed.
        if (removed && o instanceof AbstractElement) {
            ((AbstractElement<?>) o).setParent(null);
        }

        return removed;
    }

    public boolean containsAll(Collection<?> c) {
        return content.containsAll(c);
    }

    public boolean addAll(Collection<? extends Element<?>> c) {
        boolean result = false;
        for (Element<?> element : c) {
            // Going through add skips nulls and sets parent links, so [a, null] gives true and
            // [null] gives false.
            result |= add(element);
        }

        return result;
    }

    public boolean addAll(int index, Collection<? extends Element<?>> c) {
        boolean result = false;

        /*
         * To preserve the order, we need to reverse the list thus adding the items in reverse order into the this list at the given index, which will
         * result in them being in the right order
         */
        List<? extends Element<?>> list = new LinkedList<Element<?>>(c);
        // Example: inserting [a, b] at index 1 into [x, y] adds b first, giving [x, b, y], then a,
        // giving [x, a, b, y].
        for (ListIterator<? extends Element<?>> iterator = list.listIterator(list.size()); iterator.hasPrevious();) {
            add(index, iterator.previous());
            result = true;
        }

        return result;
    }

    public boolean removeAll(Collection<?> c) {
        boolean result = false;
        // Each entry of c removes at most one matching child, so a child stored twice keeps one
        // copy.
        for (Object o : c) {
            result |= remove(o);
        }

        return result;
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Retain all is not supported on this collection.");
    }

    public void clear() {
        content.clear();
    }

    public Element<?> get(int index) {
        return content.get(index);
    }

    public Element<?> set(int index, Element<?> element) {
        // The replaced child loses its parent link and the new one gains it.
        Element<?> set = content.set(index, element);
        if (set != null && set instanceof AbstractElement) {
            ((AbstractElement<?>) set).setParent(null);
        }

        if (element != null && element instanceof AbstractElement) {
            ((AbstractElement<?>) element).setParent(this);
        }

        return set;
    }

    public void add(int index, Element<?> element) {
        // Unlike add(Element), null is stored here; a bad index makes the backing list throw
        // IndexOutOfBoundsException.
        content.add(index, element);
        if (element != null && element instanceof AbstractElement) {
            ((AbstractElement<?>) element).setParent(this);
        }
    }

    public Element<?> remove(int index) {
        Element<?> element = content.remove(index);
        if (element != null && element instanceof AbstractElement) {
            ((AbstractElement<?>) element).setParent(null);
        }

        return element;
    }

    public int indexOf(Object o) {
        return content.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return content.lastIndexOf(o);
    }

    public ListIterator<Element<?>> listIterator() {
        return getContent().listIterator();
    }

    public ListIterator<Element<?>> listIterator(int index) {
        return getContent().listIterator(index);
    }

    public List<Element<?>> subList(int fromIndex, int toIndex) {
        return getContent().subList(fromIndex, toIndex);
    }

    public boolean remove(Element<?> element) {
        // Chosen when the argument's static type is Element; null returns false without touching
        // the list.
        if (element != null) {
            boolean remove = content.remove(element);
            if (remove && element instanceof AbstractElement) {
                ((AbstractElement<?>) element).setParent(null);
            }
            return remove;
        } else {
            return false;
        }
    }

    public static ParentElement createDebugSection(Element<?> parent) {
        return createNamedSection(parent, "CONFIG(debug, debug|release)");
    }

    public static ParentElement createNamedSection(Element<?> parent, String name) {
        // Attached only when parent is a ParentElement; for any other element, null included, the
        // section is returned detached.
        ParentElement element = new ParentElement(Type.SECTION, name);
        if (parent instanceof ParentElement) {
            ((ParentElement) parent).add(element);
        }

        return element;
    }

    public static ParentElement createReleaseSection(Element<?> parent) {
        return createNamedSection(parent, "CONFIG(release, debug|release)");
    }

    @Override
    public boolean isQuote() {
        return false;
    }

    @Override
    public boolean isContentEmpty() {
        // Empty when every child reports empty content, checked through each child's own
        // isContentEmpty; no children at all also counts as empty.
        for (Element<?> element : content) {
            if (!element.isContentEmpty()) {
                return false;
            }
        }

        return true;
    }
}
