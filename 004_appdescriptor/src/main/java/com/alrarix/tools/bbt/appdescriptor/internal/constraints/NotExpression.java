/*
 * Negates a boolean expression and keeps the quantifier of a wrapped comparison consistent with
 * the negation.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

public class NotExpression implements BooleanExpression {
    private final Expression<Boolean> negated;

    private NotExpression(Expression<Boolean> negated) {
        this.negated = negated;
    }

    /**
     * Changes the comparison passed in. Wrapping flips its quantifier, and unwrapping a double
     * negation flips it back, so not(not(e)) returns e with its original quantifier, e.g. FOR_ALL
     * to EXISTS and back to FOR_ALL.
     */
    public static Expression<Boolean> not(Expression<Boolean> negated) {
        Expression<Boolean> result;
        if (negated instanceof NotExpression) {
            // Double negation is to return the original expression
            result = ((NotExpression) negated).negated;
            if (result instanceof ComparisonExpression) {
                ComparisonExpression ce = (ComparisonExpression) result;
                ce.setQuantifier(ce.getQuantifier().invert());
            }
        } else {
            result = new NotExpression(negated);
            if (negated instanceof ComparisonExpression) {
                ComparisonExpression ce = (ComparisonExpression) negated;
                ce.setQuantifier(ce.getQuantifier().invert());
            }
        }
        return result;
    }

    public Quantifier getQuantifier() {
        return Quantifier.FOR_ALL;
    }

    public Class<? extends Boolean> getType() {
        return Boolean.class;
    }

    public Boolean evaluate(Object target) {
        // The inner result is unboxed, so it must not be null.
        return !negated.evaluate(target).booleanValue();
    }
}
