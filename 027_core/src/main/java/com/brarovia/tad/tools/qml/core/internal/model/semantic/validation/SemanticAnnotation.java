package com.brarovia.tad.tools.qml.core.internal.model.semantic.validation;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;

/**
 * An Implementation of a semantic annotation.
 */
public class SemanticAnnotation implements ISemanticAnnotation {

    private final Kind kind;
    private final int startOffset;
    private final int stopOffset;
    private final String message;

    /**
     * Unlike kind, offsets and message, these four fields are not final, though nothing shown here
     * changes them after construction.
     */
    private int line;
    private int column;
    private String element;
    private int problemId;

    /**
     * Instantiates a new semantic annotation.
     *
     * @param kind the kind of problem.
     * @param line one-based line number.
     * @param column one-based column number.
     * @param startOffset zero-based start offset.
     * @param stopOffset zero-based stop offset.
     * @param message the message.
     * @param element the AST element unique ID.
     * @param problemId the problem ID.
     */
    public SemanticAnnotation(Kind kind, int line, int column, int startOffset, int stopOffset, String message, String element, int problemId) {
        this.kind = kind;
        this.line = line;
        this.column = column;
        this.startOffset = startOffset;
        this.stopOffset = stopOffset;
        this.message = message;
        this.element = element;
        this.problemId = problemId;
    }

    @Override
    public Kind getKind() {
        return kind;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public int getColumn() {
        return column;
    }

    @Override
    public int getStartOffset() {
        return startOffset;
    }

    @Override
    public int getStopOffset() {
        return stopOffset;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getProblemId() {
        return problemId;
    }

    @Override
    public String getElement() {
        return element;
    }

    @Override
    public String toString() {
        return String.format("%s msg='%s' start=%d stop=%d", kind, message, startOffset, stopOffset);
    }

    /**
     * To string including the affected portion of the string.
     *
     * @param context the text the start and stop offsets refer to.
     * @return a string containing the portion of the string affected by this annotation.
     */
    public final String toString(String context) {
        // The offsets must lie within the given text, with start not after stop, or substring
        // throws; for example start=4, stop=9 on "Page { id: p }" yields "{ id:".
        return String.format("%s msg='%s' start=%d stop=%d text='%s'", kind, message, startOffset, stopOffset, context.substring(startOffset, stopOffset));
    }

}
