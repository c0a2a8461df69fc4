/*
 * Tree content provider for the syntax outline over the context's compilation unit, doing every
 * AST read inside the context's read access. Children are found by running the visitor from
 * createVisitor over an element and taking its array, so subclasses decide what counts as a child.
 * isRootIncluded chooses whether the compilation unit is the single top element or its children
 * form the top level.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public abstract class SyntaxContentProvider implements ITreeContentProvider {

    /**
     * A visitor that also hands back what it gathered; toArray is read only after accept returns.
     */
    interface ArrayVisitor extends ASTVisitor {

        Object[] toArray();

    }

    private final static Object[] EMPTY_OBJECTS = new Object[0];

    private final IQMLModelContext context;
    private final boolean isRootIncluded;

    public SyntaxContentProvider(IQMLModelContext context, boolean isRootIncluded) {
        this.context = context;
        this.isRootIncluded = isRootIncluded;
    }

    @Override
    public void dispose() {
        // Ignore
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Ignore
    }

    @Override
    public Object[] getElements(Object inputElement){
        return this.context.readAccess(new Callable<Object[]>(){
            @Override public Object[] call() throws Exception {
                // The viewer input is not used; the top level always comes from the context's
                // current compilation unit.
                return isRootIncluded? new Object[]{context.getCompilationUnit()}: getChildren(context.getCompilationUnit());
            }});
    }

    @Override
    public Object[] getChildren(final Object parentElement) {
        if (parentElement instanceof ASTElement) {
            final ASTElement inspected = (ASTElement) parentElement;
            return this.context.readAccess(new Callable<Object[]>(){
                @Override public Object[] call() throws Exception {
                    ArrayVisitor visitor = createVisitor(inspected);
                    inspected.accept(visitor);
                    return visitor.toArray();
                }});
        }
        // Anything that is not an AST element has no children and gets the shared empty array.
        return EMPTY_OBJECTS;
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof ASTElement) {
            final ASTElement e = (ASTElement) element;
            return this.context.readAccess(new Callable<ASTElement>(){
                @Override
                public ASTElement call() throws Exception {
                    return e.getParent();
                }});
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Runs a full child visit on every call, so it costs as much as getChildren.
        if (getChildren(element).length > 0) {
            return true;
        }
        return false;
    }

    protected abstract ArrayVisitor createVisitor(ASTElement inspected);

}
