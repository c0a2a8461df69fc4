/*
 * Provides the syntax outline modes: an abstract mode wires a label provider and a content
 * provider into the controller's tree viewer and keeps the tree in step with the model, and two
 * factories build concrete modes. Each subclass supplies the labels and the visitor that picks a
 * node's children. The content provider made in open() routes its visitor requests back to the
 * mode. close() removes the model listener that open() adds.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.outline.IOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.outline.OutlineController;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.BaseLabelProvider;

abstract public class SyntaxOutlineViewMode implements IOutlineViewMode, IModelListener {

    /**
     * Builds the code view, which uses non-debug labels and a SyntaxStructureVisitor with optimize
     * on, so ASTFunction nodes are walked into rather than pruned.
     */
    static public class ObjectsAndPropertiesSyntaxOutlineFactory implements Factory {
        @Override public String getDisplayIconPath() {return "icons/outline-mode-objects-members.png";}
        @Override public String getDisplayToolTipText() {return "Code View";}

        @Override public IOutlineViewMode create(OutlineController controller) {
            return new SyntaxOutlineViewMode(controller, false) {
                @Override protected BaseLabelProvider createLabelProvider() {
                    return new SyntaxLabelProvider(getContext(), false);
                }

                @Override protected SyntaxContentProvider.ArrayVisitor createVisitor(ASTElement inspected) {
                    return new SyntaxStructureVisitor(inspected, true);
                }
            };
        }
    }

    /**
     * Builds the debug view, which uses debug labels and a SingleLevelVisitor for each node's
     * children.
     */
    static public class DebugSyntaxOutlineFactory implements Factory {
        @Override public String getDisplayIconPath() {return "icons/outline-mode-debug.png";}
        @Override public String getDisplayToolTipText() {return "Syntax Debug View";}

        @Override public IOutlineViewMode create(OutlineController controller) {
            return new SyntaxOutlineViewMode(controller, true) {
                @Override protected BaseLabelProvider createLabelProvider() {
                    return new SyntaxLabelProvider(getContext(), true);
                }

                @Override protected SyntaxContentProvider.ArrayVisitor createVisitor(ASTElement inspected) {
                    return new SingleLevelVisitor(inspected);
                }
            };
        }
    }

    private final OutlineController controller;
    private final boolean isRootIncluded;

    /**
     * Protected, so concrete modes come from subclasses such as the factories' anonymous ones.
     */
    protected SyntaxOutlineViewMode(OutlineController controller, boolean isRootIncluded) {


        this.controller = controller;
        this.isRootIncluded = isRootIncluded; // e.g., this is true for debug view, and this is false for object and properties view
    }

    public IQMLModelContext getContext() {return controller.getContext();}

    protected abstract BaseLabelProvider createLabelProvider();
    protected abstract SyntaxContentProvider.ArrayVisitor createVisitor(final ASTElement inspected);

    /**
     * The listener is added after the viewer has its providers and input, so a refresh from
     * modelChanged acts on a tree that is already set up.
     */
    @Override public void open() {
        controller.setupTreeViewer(
                createLabelProvider(),
                new SyntaxContentProvider(controller.getContext(), isRootIncluded) {
                    @Override protected ArrayVisitor createVisitor(final ASTElement inspected) {
                        return SyntaxOutlineViewMode.this.createVisitor(inspected);
                    }
                });

        IQMLModelContext context = controller.getContext();
        controller.setTreeViewerInput(context);
        context.setListener(this, context.getAnyFlag()); // for model refresh
    }

    /**
     * Undoes the registration made in open(); without it the context keeps this closed mode as a
     * listener.
     */
    @Override public void close() {
        controller.getContext().removeListener(this);
    }

    @Override public ModelNotifier getModelNotifier() {
        return controller.getModelNotifier();
    }

    /**
     * Every change event, whatever its content, leads to the same content refresh.
     */
    @Override public void modelChanged(IModelChangeEvent event) {
        controller.refreshTreeContent(false);
    }

    @Override public void refreshSelection() {
        // No need for selection transfer from postion in the text.
    }

    @Override public void singleClicked(List<Object> clickedObjectList) {
    }

    /**
     * Objects that are not AST elements are ignored. The range is computed under the context's
     * synchronised read access because it reads the AST, and the text selection is made only after
     * that access returns.
     */
    @Override public void doubleClicked(final Object clickedObject) {
        if (!(clickedObject instanceof ASTElement)) return;
        final ASTElement element = (ASTElement) clickedObject;

        IQMLModelContext context = controller.getContext();
        final TextRange textRange = context.readInSyncAccess(new Callable<TextRange>() {
            @Override public TextRange call() throws Exception {
                return TextRange.forASTElement(element);
            }
        });
        SWTUtil.selectInTextViewer(context, textRange, false);
    }
}
