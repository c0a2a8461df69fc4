/*
 * Receives the element that Element.visit passes in; CommentElement.visit ignores the returned
 * boolean.
 */
package com.brarovia.tad.tools.qml.core.internal.conf;

public interface ElementVisitor {

    public boolean accept(Element<?> element);
}
