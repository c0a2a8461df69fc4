/*
 * Comment node whose text is kept as its name. Its content is always the empty string, and isQuote
 * stays false whatever setQuote was given.
 */
package com.brarovia.tad.tools.qml.core.internal.conf;

class CommentElement extends AbstractElement<String> {

    private static final String EMPTY_CONTENT = ""; //$NON-NLS-1$

    CommentElement(String name) {
        super(Type.COMMENT, name);
    }

    public String getContent() {
        return EMPTY_CONTENT;
    }

    @Override
    public boolean isQuote() {
        return false;
    }

    public void visit(ElementVisitor visitor) {
        // The visitor's boolean result is discarded.
        visitor.accept(this);
    }

}
