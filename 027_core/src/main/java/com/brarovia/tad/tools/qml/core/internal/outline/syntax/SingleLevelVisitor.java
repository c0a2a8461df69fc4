/*
 * Collects the direct children of one AST element. Visiting the inspected element itself continues
 * into it; every other element reached is recorded and its subtree skipped, so only one level is
 * gathered.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

public class SingleLevelVisitor extends ASTVisitor.Adapter implements SyntaxContentProvider.ArrayVisitor {

    private final ASTElement inspected;

    private final List<ASTElement> list = new ArrayList<ASTElement>();

    public SingleLevelVisitor(ASTElement inspected){
        this.inspected = inspected;
    }

    public Object[] toArray() {
        return list.toArray();
    }

    public ASTVisitor.State visit(ASTElement element) {
        if (element == inspected) {
            return ASTVisitor.State.CONTINUE;
        }
        list.add(element);
        return ASTVisitor.State.SKIP;
    }
}
