/*
 * Typed value computed from a target object, with its declared result type.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

public interface Expression<T> {
    Class<? extends T> getType();

    T evaluate(Object target);
}
