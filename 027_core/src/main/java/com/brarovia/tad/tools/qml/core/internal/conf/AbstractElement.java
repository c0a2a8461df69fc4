/*
 * Base for configuration tree nodes: a fixed type and name, a parent link that only subclasses and
 * package code can set, and a quote flag that starts true. Content and visiting are left to
 * subclasses.
 */
package com.brarovia.tad.tools.qml.core.internal.conf;

public abstract class AbstractElement<V> implements Element<V> {

    protected final Type type;

    private final String name;

    private Element<?> parent = null;

    /**
     * Defaults to true; CommentElement overrides isQuote to always report false.
     */
    private boolean quote = true;

    protected AbstractElement(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Element<?> getParent() {
        return parent;
    }

    protected void setParent(Element<?> parent) {
        this.parent = parent;
    }

    /**
     * The comment text becomes the element's name; its content is empty.
     */
    public static Element<String> comment(String commentText) {
        return new CommentElement(commentText);
    }

    public boolean isQuote() {
        return quote;
    }

    public void setQuote(boolean quote) {
        this.quote = quote;
    }

    /**
     * Reports non-empty by default; subclasses decide otherwise.
     */
    public boolean isContentEmpty() {
        return false;
    }

}
