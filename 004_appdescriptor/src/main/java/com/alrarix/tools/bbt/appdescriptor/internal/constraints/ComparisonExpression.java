/*
 * Builds and evaluates the binary comparison operators of the constraint language. create maps the
 * operator text to one of four nested subclasses; it expresses !=, <= and >= as the negation of =,
 * > and < through NotExpression.not, which also flips the inner quantifier. evaluate reads the
 * left-hand value from the target and applies the subclass's doEvaluate in one of three ways:
 * directly, to each element of an iterable under the quantifier, or to a localized value's default
 * text and then its translations.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

import com.alrarix.tools.bbt.appdescriptor.Localized;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EPackage;

public abstract class ComparisonExpression implements BooleanExpression {
    private final Expression<?> lhs;

    private final Object argument;

    /*
     * Note that the quantifier is only applicable to iterable LHS objects such as an EMF
     * list, and localized strings. The default quantifier is "all"; negation of the
     * expression inverts the quantifier.
     */
    private Quantifier quantifier;

    /**
     * Private constructors limit subclasses to the nested ones; the default quantifier is FOR_ALL.
     */
    private ComparisonExpression(Expression<?> lhs, Object argument) {
        this(lhs, argument, Quantifier.FOR_ALL);
    }

    private ComparisonExpression(Expression<?> lhs, Object argument, Quantifier defaultQuantifier) {
        this.quantifier = defaultQuantifier;
        this.lhs = lhs;
        this.argument = argument;
    }

    protected final Object lhs(Object target) {
        return lhs.evaluate(target);
    }

    protected final Object argument() {
        return argument;
    }

    public Quantifier getQuantifier() {
        return quantifier;
    }

    /**
     * Package-private so that NotExpression.not can invert the quantifier when it wraps or unwraps
     * this expression.
     */
    void setQuantifier(Quantifier quantifier) {
        this.quantifier = quantifier;
    }

    public final Boolean evaluate(Object target) {
        boolean result = true;
        Object lhs = lhs(target);
        if (lhs instanceof Localized) {
            // Checks both the default and all translated values
            Localized localized = (Localized) lhs;
            result = doEvaluate(localized.getDefaultValue());
            // If the default value fails, the result is false and no translation is checked,
            // whatever the quantifier. Under EXISTS a passing default ends the loop at once, since
            // notDone(true) is false.
            if (result) {
                // Default matched; check the translations
                for (Iterator<String> iter = localized.getValues().values().iterator(); quantifier
                        .notDone(result) && iter.hasNext(); result = doEvaluate(iter.next())) {
                }
            }
        } else if (lhs instanceof Iterable<?>) {
            // The loop checks notDone before each element and stops early. FOR_ALL on [a, b],
            // where a passes and b fails, gives false after b, while EXISTS stops at the first
            // match. An empty iterable yields start(): true for FOR_ALL, false for EXISTS.
            result = quantifier.start();
            for (Iterator<?> iter = ((Iterable<?>) lhs).iterator(); quantifier.notDone(result)
                    && iter.hasNext(); result = doEvaluate(iter.next())) {
            }
        } else {
            result = doEvaluate(lhs);
        }
        return result;
    }

    protected abstract boolean doEvaluate(Object lhs);

    public Class<? extends Boolean> getType() {
        return Boolean.class;
    }

    public static Expression<Boolean> create(EPackage epackage, Expression<?> lhs, String operator,
            String rhs) {
        // The right-hand text is first converted to the left-hand expression's type, so doEvaluate
        // compares values of that type.
        Object argument = SimpleConstraints.asType(epackage, lhs.getType(), rhs);
        Expression<Boolean> result;
        if (operator.equals("=")) {
            result = new EqualsExpression(lhs, argument);
        } else if (operator.equals("!=")) {
            // Negation turns the default FOR_ALL into EXISTS on the inner equality, so != on a
            // list means no element equals the argument.
            result = NotExpression.not(new EqualsExpression(lhs, argument));
        } else if (operator.equals("<")) {
            result = new LessThanExpression(lhs, argument);
        } else if (operator.equals("<=")) {
            result = NotExpression.not(new GreaterThanExpression(lhs, argument));
        } else if (operator.equals(">")) {
            result = new GreaterThanExpression(lhs, argument);
        } else if (operator.equals(">=")) {
            result = NotExpression.not(new LessThanExpression(lhs, argument));
        } else if (operator.equals("~=")) {
            result = new MatchExpression(lhs, argument);
        } else {
            throw new IllegalArgumentException("Unknown operator: " + operator);
        }
        return result;
    }

    /**
     * Implements the equality operators <code>=</code>, <code>!=</code>.
     */
    private static class EqualsExpression extends ComparisonExpression {

        EqualsExpression(Expression<?> lhs, Object argument) {
            super(lhs, argument);
        }

        public boolean doEvaluate(Object lhs) {
            return lhs == null ? argument() == null : lhs.equals(argument());
        }
    }

    /**
     * Implements the less-than operators <code>&lt;</code>, <code>&lt;=</code>.
     */
    private static class LessThanExpression extends ComparisonExpression {

        LessThanExpression(Expression<?> lhs, Object argument) {
            super(lhs, argument);
        }

        public boolean doEvaluate(Object lhs) {
            // The left-hand value must be a non-null Comparable that accepts the argument, or the
            // cast or compareTo throws.
            if (((Comparable) lhs).compareTo(argument()) < 0)
                return true;
            return false;
        }

    }

    /**
     * Implements the greater-than operators <code>&gt;</code>, <code>&gt;=</code>.
     */
    private static class GreaterThanExpression extends ComparisonExpression {

        GreaterThanExpression(Expression<?> lhs, Object argument) {
            super(lhs, argument);
        }

        public boolean doEvaluate(Object lhs) {
            if (((Comparable) lhs).compareTo(argument()) > 0)
                return true;
            return false;
        }

    }

    private static class MatchExpression extends ComparisonExpression {

        private final Pattern pattern;

        MatchExpression(Expression<?> lhs, Object argument) {
            super(lhs, argument);
            // The pattern is compiled once, so an invalid expression fails when the constraint is
            // created; matches() requires the whole string to match.
            pattern = Pattern.compile(String.valueOf(argument));
        }

        public boolean doEvaluate(Object lhs) {
            // A null left-hand value counts as a match.
            if (lhs != null && !pattern.matcher(String.valueOf(lhs)).matches())
                return false;
            return true;
        }

    }

}
