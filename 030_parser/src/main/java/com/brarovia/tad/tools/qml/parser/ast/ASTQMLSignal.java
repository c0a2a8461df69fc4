/*
 * Represents one QML `signal` declaration as an AST node with two optional children, a simple name
 * and a parameter list. The parser fills them in that order through appendChild, and every other
 * operation follows the same order: traversal, copying, source output, merging and formatting each
 * handle the name first and then the parameters. The `signal` keyword is not stored as a child.
 * Its position is found again from the node's start index whenever an integrity check or
 * formatting needs it.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.List;

public final class ASTQMLSignal extends ASTQMLMember
{
    /**
     * signal
     */
    public static final String TOKEN_SIGNAL = "signal"; //$NON-NLS-1$

    /**
     * The first child appended, and null until then; only the strict integrity check requires it
     * to be set.
     */
    private ASTSimpleName name = null;
    /**
     * The second child appended; it may stay null, and each method skips it when it is absent.
     */
    private ASTList<ASTParameter> params = null;

    /**
     * Returns name of signal, e.g. {@code propertyName} in {@code signal propertyName}.
     * 
     * @return name
     */
    public ASTSimpleName getName() {
        assertReadAccess();
        return name;
    }

    /**
     * Returns parameters of signal
     * 
     * @return parameters
     */
    public ASTList<ASTParameter> getParameters() {
        assertReadAccess();
        return params;
    }

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        // SKIP returns false, so the children are not visited but the caller's traversal goes on.
        // ABORT returns true, which the caller's accept passes upward to stop the whole walk.
        switch (visitor.visit(this)) {
            case SKIP:
                return false;
            case ABORT:
                return true;
            default: {
                // errorIndex carries the running position in this node's error list from one
                // acceptErrors call to the next, and a negative result is treated as an abort.
                int errorIndex = 0;
                if (name != null) {
                    errorIndex = acceptErrors(visitor, name, errorIndex);
                    if (errorIndex < 0 || name.accept(visitor)) {
                        return true;
                    }
                }
                if (params != null) {
                    errorIndex = acceptErrors(visitor, params, errorIndex);
                    if (errorIndex < 0 || params.accept(visitor)) {
                        return true;
                    }
                }
                // Passing null as the child handles any errors left after the last child, before
                // leave is called.
                if (acceptErrors(visitor, null, errorIndex) < 0) {
                    return true;
                }

                // leave is reached only when no child and no error handling asked for an abort.
                if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                    return true;
                }
            }
                return false;
        }
    }

    @Override
    public ASTQMLSignal duplicate() {
        return new ASTQMLSignal(this);
    }

    ASTQMLSignal(IQMLParserContext context) {
        super(context, 172);
    }

    /**
     * Both children are duplicated and reparented, so the copy and the original share no subtree.
     */
    private ASTQMLSignal(ASTQMLSignal signal) {
        super(signal);
        if (signal.name != null) {
            name = signal.name.duplicate();
            name.setParent(this);
        }
        if (signal.params != null) {
            params = signal.params.duplicate();
            params.setParent(this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    ASTElement appendChild(Object obj) {
        // Slots are filled strictly in order: the first object becomes the name and the second the
        // parameters. A third object raises the error from reportExtraChild.
        if (name == null) {
            return name = ASTSimpleName.processChild(obj, this);
        }
        if (params == null) {
            return params = (ASTList<ASTParameter>)ASTElement.processChild(obj, this);
        }
        throw reportExtraChild(obj);
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        tokens.add(TOKEN_SIGNAL);
        return false;
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        // The name is required only in strict mode, while the keyword token is checked in both
        // modes with the strictness passed through.
        if (isStrict) {
            check(name);
        }
        checkToken(getSignalTokenIndex(), TOKEN_SIGNAL, isStrict);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);
        sb.append(TOKEN_SIGNAL);

        // A single space is written before each child that is present, so an unnamed signal is
        // emitted as the bare keyword.
        if (name != null) {
            sb.append(" "); //$NON-NLS-1$
            name.toSource(ctx, sb);
        }
        if (params != null) {
            sb.append(" "); //$NON-NLS-1$
            params.toSource(ctx, sb);
        }

        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement element) {
        // Only the names are compared, so two signals with the same name and different parameters
        // still match.
        if (element instanceof ASTQMLSignal) {
            ASTQMLSignal old = (ASTQMLSignal)element;
            return ASTUtils.matches(name, old != null ? old.getName() : null);
        }
        return false;
    }

    @Override
    protected final void merge(ASTElement element) {
        // An element that does not match is treated as absent, and identity and both children are
        // merged against null.
        ASTQMLSignal old = matches(element) ? (ASTQMLSignal)element : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(name, old != null ? old.getName() : null);
        ASTUtils.mergeElement(params, old != null ? old.getParameters() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        int signalIndex = getSignalTokenIndex();
        ASTSimpleName name = getName();
        ASTList<ASTParameter> parameters = getParameters();

        // formatting
        fc.resolve(signalIndex, TOKEN_SIGNAL, name, IFormatterContext.Space.SINGLE_SPACE);
        // The keyword is followed by exactly one space before the name, and the parameter list is
        // placed directly after the name with no space between them.
        fc.resolve(name);
        fc.resolve(name, parameters, IFormatterContext.Space.NONE);
        fc.resolve(parameters);
    }

    /**
     * The keyword is searched for starting from this node's first character.
     */
    protected final int getSignalTokenIndex() {
        return getSafeIndex(getStartCharIndex(), TOKEN_SIGNAL);
    }
}
