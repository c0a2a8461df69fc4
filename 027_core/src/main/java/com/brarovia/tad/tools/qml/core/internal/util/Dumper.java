package com.brarovia.tad.tools.qml.core.internal.util;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The dumper which is used to create hierarchical results from {@link Dumpable}
 * . The output is collected in a {@link DumpNode} hierarchy and rendered as
 * indented text by {@link #toString()}.<br>
 * Example usage - dumping object hierarchy using a buffer (the output is
 * indented):
 * 
 * <pre>
 * Dumpable dumpable = &lt;some dumpable&gt;;
 * Dumper dumper = new Dumper(Level.NORMAL);
 * dumper.dump(dumpable);
 * String result = dumper.toString();
 * System.out.println(result);
 * </pre>
 */
public final class Dumper {
    /** Prefix of the last child node. */
    private static final String INDENT_LAST = " `- "; //$NON-NLS-1$
    /** Prefix of a child node which is not the last one. */
    private static final String INDENT_MIDD = " |- "; //$NON-NLS-1$
    /** Indent below the last child node. */
    private static final String INDENT_BIAS = "    "; //$NON-NLS-1$
    /** Vertical line between nodes. */
    private static final String INDENT_LINE = " |  "; //$NON-NLS-1$

    /** Dumper dump level. */
    private final Level level;
    /** Map for dumping objects using their identities. */
    private final Map<Object, Long> identityMap;
    /** Root node of the top dumping level. */
    private final DumpNode root;
    /** Identity keeper. */
    private long lastIdentity;
    /** Current level. */
    private DumpNode actual;

    /**
     * Dumper level to include/exclude pseudo-random values.
     */
    @SuppressWarnings("javadoc")
    public enum Level {
        /**
         * Each level adds output: IDENTITY adds "@" identities, and DETAIL and above add "*" or
         * "_" markers for the living state.
         */
        NORMAL, IDENTITY, DETAIL, NOISE, ;
    }

    /**
     * Instantiate Dumper without identity map.
     * @param level
     *            level
     * @see #Dumper(Level, Map)
     */
    public Dumper(Level level) {
        this(level, null);
    }

    /**
     * Instantiate Dumper with optional identity map (strongly typed) for checks
     * if object was already dumped.
     * @param level
     *            level
     * @param identityMap
     *            identity map
     */
    public Dumper(Level level, Map<Object, Long> identityMap) {
        this.level = level;
        this.identityMap = identityMap;
        this.lastIdentity = 0; // identity keeper
        // The root carries no text and is never printed; it only holds the top-level lines.
        this.actual = this.root = new DumpNode(null, null);
        if (identityMap != null) {
            // Continues numbering after the largest identity in a shared map, so new objects never
            // reuse a number. Example: values {3, 7} make the next identity 8.
            for (Long l : identityMap.values()) {
                if (l != null && l > this.lastIdentity) {
                    this.lastIdentity = l;
                }
            }
        }
    }

    /** @return dump level. */
    public Level getLevel() {
        return this.level;
    }

    /**
     * Sort last node children.
     * @exception IllegalStateException
     *                if there is no child.
     */
    public void setSortChildren() {
        if (this.actual.children.isEmpty()) {
            throw new IllegalStateException(
                    "Cannot setSortChildren only empty line"); //$NON-NLS-1$
        }
        // Sorting applies to the children of the line printed last, so it must follow that
        // printLine and is carried out during toString.
        this.actual.children.get(this.actual.children.size() - 1).sortChildren = true;
    }

    /**
     * Indent - make indent level.
     */
    public void indent() {
        // Indenting with no line printed yet adds a null-text node; it is not printed, but its
        // children are.
        if (this.actual.children.isEmpty()) {
            // create empty line and make child
            printLine((String) null);
        }

        // make last child reachable
        this.actual = this.actual.children.get(this.actual.children.size() - 1);
    }

    /**
     * Make parent the actual level. Fails if the actual level is the root.
     */
    public void unindent() {
        if (this.actual.parent == null) {
            throw QMLCorePlugin.error("Cannot unindent from root"); //$NON-NLS-1$
        }
        this.actual = this.actual.parent;
    }

    /**
     * Print one line at the level.
     * @param text
     *            text
     */
    public void printLine(String text) {
        this.actual.children.add(new DumpNode(this.actual, text));
    }

    /**
     * Print possible multi-line at the level.
     * @param text
     *            text
     */
    public void printMultiline(String text) {
        // The -1 limit keeps trailing empty strings, so "a\n" prints "a" and an empty line.
        for (String line : text.split("\n", -1)) { //$NON-NLS-1$
            printLine(line);
        }
    }

    /**
     * Return identification of object for dumping.
     * @param object
     *            object
     * @return object description
     */
    public String identity(Object object) {
        if (level == Level.NORMAL) {
            return ""; //$NON-NLS-1$
        } else if (this.identityMap != null) {
            Long l = this.identityMap.get(object);
            if (l == null) {
                // Numbers are assigned in order of first request and stored in the map, so the
                // same object prints the same "@n" across dumps that share the map.
                l = Long.valueOf(++this.lastIdentity);
                this.identityMap.put(object, l);
            }
            return "@" + l; //$NON-NLS-1$
        } else {
            return "@" + TypeUtil.identityHexHashCode(object); //$NON-NLS-1$
        }
    }

    /**
     * Determine object state.
     * @param living
     *            is object living?
     * @return the prefix which can be prepend for object.
     */
    public String living(boolean living) {
        if (level == Level.NORMAL || level == Level.IDENTITY) {
            return ""; //$NON-NLS-1$
        } else {
            if (living) {
                return "*"; //$NON-NLS-1$
            } else {
                return "_"; //$NON-NLS-1$
            }
        }
    }

    /**
     * Dump the instance on the actual level. The dumper can be indented
     * afterwards and it must be unindented to make next dump not inside this
     * object.
     * @param dumpable
     *            dumpable
     */
    public void dump(Dumpable dumpable) {
        if (dumpable != null) {
            dumpable.dump(this);
        }
    }

    /**
     * Dump all instances on the actual level. The dumper can be indented after
     * each instance and it must be unindented to make next dump not inside last
     * object.
     * @param dumpables
     *            dumpables
     */
    public void dump(Collection<? extends Dumpable> dumpables) {
        for (Dumpable d : dumpables) {
            if (d != null) {
                d.dump(this);
            }
        }
    }

    /**
     * Return all dumped data (can be called multiple times) using indented
     * text.
     * @return data
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        List<String> indent = new ArrayList<String>();
        // Nothing is rendered until here, so toString can be called repeatedly and later sorting
        // requests still apply.
        prnNode(sb, indent, false, this.root);
        return sb.toString();
    }

    /**
     * Dump recursively nodes with indent.
     * @param sb
     *            string builder
     * @param indent
     *            indent for level
     * @param last
     *            last?
     * @param node
     *            node
     */
    private void prnNode(StringBuilder sb, List<String> indent, boolean last,
            DumpNode node) {
        node.sortIfNeeded();

        boolean notRootLevel = node != this.root;
        if (node.text != null && notRootLevel) {
            for (String i : indent) {
                sb.append(i);
            }
            // INDENT_LAST marks the final sibling and INDENT_MIDD the others. Below the last
            // sibling INDENT_BIAS is used, so no vertical line continues past it.
            sb.append((last) ? INDENT_LAST : INDENT_MIDD);
            sb.append(node.text);
            sb.append("\n"); //$NON-NLS-1$
        }

        if (!node.children.isEmpty()) {
            if (notRootLevel) {
                // The root adds no indent, so top-level lines begin at column zero with their
                // prefix only.
                indent.add((last) ? INDENT_BIAS : INDENT_LINE);
            }
            int size = node.children.size();
            for (int i = 0; i < size; i++) {
                prnNode(sb, indent, i == size - 1, node.children.get(i));
            }
            if (notRootLevel) {
                // The indent list is shared across the recursion, so each level removes what it
                // added.
                indent.remove(indent.size() - 1);
            }
        }
    }

    /**
     * Dump data without identity and return result as string.
     * @see #dump(Dumpable)
     * @see #toString()
     * @param d
     *            dumpable
     * @param l
     *            level
     * @return dump result
     */
    public static String toString(Dumpable d, Level l) {
        return toString(d, l, null);
    }

    /**
     * Dump data with identity and return result as string.
     * @see #dump(Dumpable)
     * @see #toString()
     * @param dumpable
     *            dumpable
     * @param level
     *            level
     * @param identityMap
     *            shareable identity map
     * @return dump result
     */
    public static String toString(Dumpable dumpable, Level level,
            Map<Object, Long> identityMap) {
        Dumper d = new Dumper(level, identityMap);
        d.dump(dumpable);
        return d.toString();
    }

    /**
     * Dumpable object.
     */
    @SuppressWarnings("javadoc")
    public interface Dumpable {
        /**
         * Use "dumper" to output debug string.
         * @param dumper
         *            dumper.
         */
        public void dump(Dumper dumper);
    }

    /**
     * Dump node.
     */
    static final class DumpNode {
        final DumpNode parent;
        final String text;
        final List<DumpNode> children;
        boolean sortChildren;

        DumpNode(DumpNode parent, String text) {
            this.parent = parent;
            this.text = text;
            this.children = new ArrayList<DumpNode>();
        }

        /**
         * Sort if ask previously.
         */
        public void sortIfNeeded() {
            if (this.sortChildren) {
                // Sorting changes the stored order, so later toString calls see the sorted
                // children as well.
                Collections.sort(this.children, new DumpNodeComparator(this));
            }
        }
    }

}
