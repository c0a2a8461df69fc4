/*
 * Collects the children to show under one node of the code outline. The tree walk calls visit on
 * each element. For a QML document, import, object, property, animation, signal or function, add()
 * records the element and returns SKIP so the walk stops below it, while the inspected node itself
 * returns CONTINUE so that its contents are walked. Arrays, lists, blocks, object literals, named
 * values and expression statements are walked through without being recorded, and other script
 * constructs are pruned, so the result holds the nearest QML members under the inspected node.
 * Every leave method returns CONTINUE.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTArrayAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTAssignment;
import com.brarovia.tad.tools.qml.parser.ast.ASTBinaryExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTBoolean;
import com.brarovia.tad.tools.qml.parser.ast.ASTBranch;
import com.brarovia.tad.tools.qml.parser.ast.ASTCase;
import com.brarovia.tad.tools.qml.parser.ast.ASTCommaExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTConditionalExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpressionStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTForIter;
import com.brarovia.tad.tools.qml.parser.ast.ASTForStep;
import com.brarovia.tad.tools.qml.parser.ast.ASTFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTIf;
import com.brarovia.tad.tools.qml.parser.ast.ASTLabelled;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTNewExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTNull;
import com.brarovia.tad.tools.qml.parser.ast.ASTNumber;
import com.brarovia.tad.tools.qml.parser.ast.ASTObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTParameter;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLAnimation;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTRegularExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTReturn;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatementExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTSwitch;
import com.brarovia.tad.tools.qml.parser.ast.ASTThrow;
import com.brarovia.tad.tools.qml.parser.ast.ASTTryCatch;
import com.brarovia.tad.tools.qml.parser.ast.ASTUnaryExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclaration;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.ast.ASTWhile;
import com.brarovia.tad.tools.qml.parser.ast.ASTWith;

import java.util.ArrayList;
import java.util.List;

public class SyntaxStructureVisitor implements SyntaxContentProvider.ArrayVisitor {
    /**
     * The node whose children are listed; add() compares by identity, so this node is never listed
     * among its own children.
     */
    private final ASTElement inspected;
    /**
     * Filled by add() in the order elements are visited and never cleared, so toArray() reports
     * that order.
     */
    private final List<ASTElement> list;
    /**
     * Affects only ASTFunction: true walks into functions, false prunes them with everything
     * inside.
     */
    private final boolean optimize;

    public SyntaxStructureVisitor(ASTElement inspected, boolean optimize) {
        list = new ArrayList<ASTElement>();
        this.inspected = inspected;
        this.optimize = optimize;

    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    /**
     * Example: inspecting a QML object whose body holds a property and a nested object. visit on
     * the object itself passes the identity test and returns CONTINUE. The property and the nested
     * object are each added and return SKIP, so the array is [property, nested object] and nothing
     * inside the nested object is added.
     */
    private State add(ASTElement element) {
        if (element == inspected) {
            return State.CONTINUE;
        } else {
            list.add(element);
            return State.SKIP;
        }
    }

    /**
     * Variable declarations are pruned together with their initialisers; only the types that call
     * add() can reach the list.
     */
    @Override
    public State visit(ASTVarDeclaration element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTBoolean element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTNull element) {
        return State.SKIP;
    }

    /**
     * The compilation unit is listed only when it is not the inspected node; when it is inspected,
     * the walk continues into its imports and objects.
     */
    @Override
    public State visit(ASTQML element) {
        return add(element);
    }

    @Override
    public State visit(ASTNewExpression element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTUnaryExpression element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTBinaryExpression element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTAssignment element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTConditionalExpression element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTCommaExpression element) {
        return State.SKIP;
    }

    /**
     * Names and literals are pruned; none of them is ever listed.
     */
    @Override
    public State visit(ASTSimpleName element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTQMLImport element) {
        return add(element);
    }

    @Override
    public State visit(ASTNumber element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTQMLObject element) {
        return add(element);
    }

    @Override
    public State visit(ASTQualifiedName element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTParameter element) {
        return State.SKIP;
    }

    /**
     * Named values are walked through but not listed, so a QML object used as a value is still
     * collected. ASTQMLProperty, by contrast, is listed and pruned.
     */
    @Override
    public State visit(ASTQMLNamedValue element) {
        return State.CONTINUE;
    }

    @Override
    public State visit(ASTQMLProperty element) {
        return add(element);
    }

    @Override
    public State visit(ASTQMLAnimation element) {
        return add(element);
    }

    /**
     * With optimize false, a function and any QML member inside it are left out; the code view
     * factory passes true.
     */
    @Override
    public State visit(ASTFunction element) {
        return optimize ? State.CONTINUE : State.SKIP;
    }

    @Override
    public State visit(ASTQMLSignal element) {
        return add(element);
    }

    @Override
    public State visit(ASTQMLFunction element) {
        return add(element);
    }

    @Override
    public State visit(ASTString element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTRegularExpression element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTQMLVersion element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTFieldAccess element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTArrayAccess element) {
        return State.SKIP;
    }

    /**
     * Parse error nodes are hidden together with anything placed beneath them.
     */
    @Override
    public State visit(ASTError element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTComment element) {
        return State.SKIP;
    }

    /**
     * Arrays, lists and blocks are transparent. For example, with a property inspected, each QML
     * object in an array value shows up as a separate child of that property.
     */
    @Override
    public State visit(ASTArray element) {
        return State.CONTINUE;
    }

    @Override
    public State visit(ASTMethodInvocation element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTList<?> element) {
        return State.CONTINUE;
    }

    @Override
    public State visit(ASTBlock element) {
        return State.CONTINUE;
    }

    /**
     * Control-flow statements are pruned whole, so no QML member nested in an if, switch, loop,
     * try, with or labelled statement is listed.
     */
    @Override
    public State visit(ASTIf element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTBranch element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTReturn element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTVarDeclarationFragment element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTSwitch element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTCase element) {
        return State.SKIP;
    }

    /**
     * Object literals are entered, but ASTMember returns SKIP, so walking into one collects
     * nothing from its members.
     */
    @Override
    public State visit(ASTObject element) {
        return State.CONTINUE;
    }

    @Override
    public State visit(ASTMember element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTForStep element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTForIter element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTWhile element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTTryCatch element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTThrow element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTLabelled element) {
        return State.SKIP;
    }

    @Override
    public State visit(ASTWith element) {
        return State.SKIP;
    }

    /**
     * Statement expressions are pruned, while ASTExpressionStatement just below returns CONTINUE;
     * the two node types get opposite results.
     */
    @Override
    public State visit(ASTStatementExpression element) {
        return State.SKIP;
    }

    /**
     * Walked through, so a QML member held inside an expression statement can still be collected.
     */
    @Override
    public State visit(ASTExpressionStatement element) {
        return State.CONTINUE;
    }

    /**
     * Pruning is decided only on entry. Every leave returns CONTINUE, so no node is cut off on the
     * way out.
     */
    @Override
    public State leave(ASTNewExpression element) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTUnaryExpression qmlExpression) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTBinaryExpression qmlExpression) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTAssignment assignment) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTConditionalExpression element) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTCommaExpression element) {
        return State.CONTINUE;
    }

    /**
     * Leaving the compilation unit, even when it was inspected, does not stop the walk.
     */
    @Override
    public State leave(ASTQML qmlCompilationUnit) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTQMLImport qmlImport) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTQualifiedName element) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTParameter qmlParameter) {
        return State.CONTINUE;
    }

    /**
     * Leaving an object has no effect on collection; whether its contents were walked was already
     * fixed by visit.
     */
    @Override
    public State leave(ASTQMLObject qmlObject) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTQMLNamedValue qmlScriptMember) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTQMLProperty qmlScriptMember) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTQMLAnimation qmlOn) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTQMLFunction qmlFunction) {
        return State.CONTINUE;
    }

    /**
     * Returns CONTINUE whether or not optimize let the walk enter the function.
     */
    @Override
    public State leave(ASTFunction function)
    {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTQMLSignal qmlSignal) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTArray array) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTMethodInvocation functionCall) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTFieldAccess field) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTArrayAccess item) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTBlock block) {
        return State.CONTINUE;
    }

    /**
     * Lists are transparent on both entry and exit, so the elements after a list are still
     * visited.
     */
    @Override
    public State leave(ASTList<?> params) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTIf ifStat) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTBranch label) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTReturn retValue) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTVarDeclaration varDecl) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTVarDeclarationFragment varDeclFrag) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTSwitch switchStat) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTCase caseClause) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTObject jsObject) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTMember jsObjectMember) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTForStep forStep) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTForIter forIter) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTWhile whileLoop) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTTryCatch tryCatch) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTThrow throwStat) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTLabelled labelled) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTWith with) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTStatementExpression element) {
        return State.CONTINUE;
    }

    @Override
    public State leave(ASTExpressionStatement element) {
        // The last leave handler also returns CONTINUE; changing any leave result to SKIP would
        // alter the walk in ways this class does not otherwise use.
        return State.CONTINUE;
    }
}
