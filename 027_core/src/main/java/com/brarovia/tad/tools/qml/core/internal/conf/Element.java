/*
 * Node of a configuration tree: a name, one of four kinds, typed content, a parent link and a
 * visitor hook.
 */
package com.brarovia.tad.tools.qml.core.internal.conf;

public interface Element<V> {

    enum Type {
        ROOT, SECTION, COMMENT, VARIABLE
    }

    public String getName();

    public Type getType();

    public V getContent();

    public Element<?> getParent();

    public void visit(ElementVisitor visitor);

    public boolean isContentEmpty();

}
