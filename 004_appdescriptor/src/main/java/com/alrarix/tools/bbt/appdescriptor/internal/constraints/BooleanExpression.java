package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

/**
 * A boolean-valued expression that also reports how it combines results over multivalued left-hand
 * sides.
 */
public interface BooleanExpression extends Expression<Boolean> {
    /**
     * When the <code>lhs</code> side is an iterable, this is used to determine how the
     * boolean operation is performed on the members of the set: {@link Quantifier#EXISTS}
     * if any one matching member makes the expression true, {@link Quantifier#FOR_ALL}
     * if all members must match for the expression to be true.
     */
    Quantifier getQuantifier();
}
