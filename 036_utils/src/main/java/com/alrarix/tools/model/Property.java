package com.alrarix.tools.model;

/**
 * The key of a value of type <code>T</code> that an {@link AnnotationModel} holds about an
 * object of type <code>O</code>.
 */
public interface Property<O, T> {
}
