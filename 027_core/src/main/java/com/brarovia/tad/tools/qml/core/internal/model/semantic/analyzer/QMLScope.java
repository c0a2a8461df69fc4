package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Stack of resolution contexts for one QML file, plus file-wide import aliases.
 */
final class QMLScope extends ResolutionContextChain {
    private final Map<String, SemanticInfo> imports = new HashMap<String, SemanticInfo>();
    private final ASTQML qml;

    public QMLScope(QMLSemantics semantics, ASTQML qml) {
        super(semantics);
        this.qml = qml;
    }

    // Push the scope for the given qml object.
    // If the object resolves to a group property in the current context, the group property's context is pushed.
    void push(ASTQMLObject qmlObj) {
        SemanticInfo si;
        // A group property object is pushed as a context only when the stack is not empty and the
        // top context resolves the object id to a GROUP_PROPERTY; otherwise a new object context
        // is pushed.
        if (!(isEmpty() || !((si = peek().resolve(qmlObj.getObjectID(), 0)) != null && si.getKind() == SemanticInfo.Kind.GROUP_PROPERTY))) {
            // Group property: push its own context
            push(si.getContext());
        } else { // Otherwise push a context for the QML object
            push(new QMLObjectContext(semantics, qmlObj));
        }
    }

    /**
     * Pops the top context and checks that it is the given one.
     * @param ctx
     *            context that was pushed to this scope before
     */
    void popSafe(ResolutionContext ctx) {
        if (pop() != ctx) {
            throw QMLCorePlugin.error("Unexpected context found on the stack");
        }
    }

    /**
     * The element is ignored; this pops whatever is on top.
     */
    void pop(ASTElement elem) {
        pop();
    }

    void addVariableDeclaration(ASTVarDeclarationFragment var) {
        // The top context must be a BlockScope, or the cast throws.
        BlockScope block = (BlockScope) peek();
        block.addVariableDeclaration(var);
    }

    void addImportAs(ASTSimpleName asElem, SemanticInfo si) {
        imports.put(asElem.getID(), si);
    }

    @Override
    public SemanticInfo resolve(ASTName name, int partIndex) {
        SemanticInfo si = null;
        // Named value names resolve only against the top context. Other names are tried in order
        // against ids, the first part of an import alias, the stack, then the model, and a signal
        // on enclosing objects is tried last.
        if (ASTElement.isNamedValueName(name)) {
            si = peek().resolve(name, partIndex);
        } else {
            if ((si = semantics.getIDContext(qml).resolve(name, partIndex)) != null) {
                return si;
            }
            // The resolution scope of the import is the whole file.
            if (partIndex == 0 && (si = imports.get(name.getPart(0))) != null) {
                return si;
            }
            if ((si = super.resolve(name, partIndex)) != null) {
                return si;
            }
            if ((si = semantics.getModelContext().resolve(name, partIndex)) != null) {
                return si;
            }
            if (name.getParent() instanceof ASTMethodInvocation) {
                ISignalInfo isi;
                // Look for a signal of the enclosing QML objects
                int n = size();
                // Searches from the innermost context outward, but after the first object context
                // it skips ahead to index 1. For example, with a size of 5, if index 4 is an
                // object without the signal, index 3 is skipped and index 1 and then index 0 are
                // checked.
                for (int i = n - 1; i >= 0; i--) {
                    ResolutionContext rc = get(i);
                    if (rc instanceof QMLObjectContext) {
                        IBaseComponentInfo ici = ((QMLObjectContext) rc).getComponentInfo();
                        if (ici != null && (isi = ici.getSignalInfoOrNullFor(name.getID())) != null) {
                            si = new QMLSignalInitSemanticInfo(semantics, name, isi);
                            break;
                        }
                        // After the innermost QML object only the root context is checked
                        if (i > 1) {
                            i = 1;
                        }
                    }
                }
            }
        }
        return si;
    }

    @Override
    public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
            boolean isNameOnly, boolean isInCode) {
        // Proposals come in the same order as resolution: ids first, then the stack, then the
        // model.
        semantics.getIDContext(qml).addProposals(handler, filter, parts, isNameOnly, isInCode);
        super.addProposals(handler, filter, parts, isNameOnly, isInCode);
        semantics.getModelContext().addProposals(handler, filter, parts, isNameOnly, isInCode);
    }

    /**
     * Returns the component of the innermost object context, or null if there is none.
     */
    IBaseComponentInfo getComponentInfo() {
        for (int i = size() - 1; i >= 0; i--) {
            ResolutionContext ctx = get(i);
            if (ctx instanceof QMLObjectContext) {
                return ((QMLObjectContext) ctx).getComponentInfo();
            }
        }
        return null;
    }
}
