package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

public enum Quantifier {
    /**
     * Indicates that <em>all</em> values in the collection must match the binary operation. Any
     * one value not matching the expression causes the whole expression to be false.
     */
    FOR_ALL,

    /**
     * Indicates that if <em>any</em> of the iterable values match the binary operation for the
     * expression, then the whole expression is to be interpreted as true.
     */
    EXISTS;

    public Quantifier invert() {
        return this == FOR_ALL ? EXISTS : FOR_ALL;
    }

    /**
     * Returns the initial result, which is also the result for the empty collection.
     * For <em>all</em> collections, we continue up to the end of the iteration as long as
     * elements match the operation. As soon as an expression evaluates to false, it is
     * false for the whole collection.
     */
    public boolean start() {
        // FOR_ALL starts true and EXISTS starts false; these are also the results for an empty
        // collection.
        return this == FOR_ALL;
    }

    /**
     * Returns <code>true</code> if we should iterate over the next element in the list.
     */
    public boolean notDone(boolean input) {
        // Continue while the result still matches the start value: while true for FOR_ALL and
        // while false for EXISTS.
        return input == (this == Quantifier.FOR_ALL);
    }
}
