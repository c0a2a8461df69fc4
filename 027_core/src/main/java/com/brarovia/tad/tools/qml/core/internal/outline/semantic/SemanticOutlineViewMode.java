/*
 * Shows the semantic model as an outline tree and keeps the tree's selection and the model's
 * selection in step in both directions. open installs the label and content providers, registers
 * this mode as a model listener and fills the tree; close unregisters it. Each model change either
 * rebuilds the tree from createRootNode or only re-applies the selection. Clicks write the model
 * selection under write access, tagged with this mode's source ID. Double clicks move the text
 * viewer to the clicked component's range. The two nested factories differ only in which node
 * builder produces the root.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.semantic;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.outline.IOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.outline.OutlineController;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class SemanticOutlineViewMode implements IOutlineViewMode, IModelListener {

    /**
     * Tags selections made from this view so that updateTreeContent can tell when a selection-only
     * change came from here and skip pushing it back into the tree.
     */
    private static final String SELECTION_SOURCE_ID = "semantic-debug-outline-view-mode";

    private final OutlineController controller;

    protected SemanticOutlineViewMode(OutlineController controller) {
        this.controller = controller;
    }

    /**
     * Called on open and on every change that is not selection-only; its result replaces the whole
     * tree viewer input.
     */
    protected abstract SemanticOutlineNode<IAtom> createRootNode(IModel model);

    @Override
    public void open() {

        controller.setupTreeViewer(new SemanticOutlineLabelProvider(),
            new SemanticOutlineContentProvider());

        IQMLModelContext context = controller.getContext();
        // Registration uses the model's semantic flag; close removes the same listener, so each
        // open needs a matching close.
        context.setListener(this, context.getModel().getSemanticAnyFlag());
        // The first fill is a full rebuild (selectionOnly false) run inside the context's read
        // access, so the root node is built and the selection applied right away.
        context.readAccess(new Runnable() {
            @Override
            public void run() {
                updateTreeContent(false);
            }
        });
    }

    @Override
    public void close() {
        IQMLModelContext context = controller.getContext();
        context.removeListener(this);
    }

    @Override
    public void refreshSelection() {
        IModel model = controller.getContext().getModel();
        // The cast requires the context's model to be a SemanticModel; any other model type throws
        // ClassCastException here.
        List<Component> selectedComponentList =
            ((SemanticModel) model).getSelectedComponentList();

        List<SemanticOutlineNode<IAtom>> selectedNodeList =
            new ArrayList<SemanticOutlineNode<IAtom>>();

        Object input = controller.getTreeViewerInput();
        // If no outline node is the input yet, the list stays empty and the viewer is given an
        // empty selection.
        if (input instanceof SemanticOutlineNode<?>) {
            @SuppressWarnings("unchecked")
            SemanticOutlineNode<IAtom> tmpInput = (SemanticOutlineNode<IAtom>) input;
            tmpInput.collectNodeListMatchingObjectList(selectedNodeList,
                selectedComponentList);
        }

        controller.setTreeViewerSelectedObjectList(selectedNodeList);
    }

    @Override
    public void singleClicked(final List<Object> clickedObjectList) {

        IQMLModelContext context = controller.getContext();
        final IModel model = context.getModel();

        // Objects that are not outline nodes, or whose node has no related component, are dropped.
        // Clicking only such objects therefore sets an empty model selection.
        context.writeAccess("Selection", new Runnable() {
            @Override
            public void run() {

                List<IComponent> selectedComponentList =
                    new ArrayList<IComponent>();

                for (Object object : clickedObjectList) {
                    IComponent component = resolveComponent(object);
                    if (component != null) {
                        selectedComponentList.add(component);
                    }
                }

                // The source ID lets the change event that follows be recognised as this view's
                // own, so the tree selection is not reset by it.
                model.setSelectedComponents(SELECTION_SOURCE_ID,
                    selectedComponentList);
            }
        });
    }

    /**
     * Returns null for anything that is not a SemanticOutlineNode; otherwise passes through
     * whatever getRelatedComponent gives, which callers also check for null.
     */
    private static IComponent resolveComponent(Object object) {
        if (object instanceof SemanticOutlineNode<?>) {
            return ((SemanticOutlineNode<?>) object).getRelatedComponent();
        }

        return null;
    }

    @Override
    public void doubleClicked(final Object clickedObject) {

        IQMLModelContext context = controller.getContext();
        // The range is read synchronously under read access, and the text viewer is updated after
        // that access ends. A null range is passed on when the clicked object has no component.
        TextRange textRange = context.readInSyncAccess(new Callable<TextRange>() {
            @Override
            public TextRange call() throws Exception {
                final IComponent component = resolveComponent(clickedObject);
                return (component != null) ? component.getTextRange()
                    : null;
            }
        });

        SWTUtil.selectInTextViewer(context, textRange, false);

    }

    @Override
    public ModelNotifier getModelNotifier() {
        return controller.getModelNotifier();
    }

    @Override
    public void modelChanged(IModelChangeEvent event) {

        // Events must come from this controller's own context; an event from another context
        // raises the plugin error instead of updating the tree.
        if (event.getContext() != controller.getContext()) {
            throw QMLCorePlugin.error("SDOViewMode received an event from a "
                    + "change in model that does not match assigned model");
        }

        updateTreeContent(event.isSelectionOnly());
    }

    /**
     * A full change rebuilds the input and then refreshes the selection. A selection-only change
     * made from this view does nothing. A selection-only change from another source only refreshes
     * the selection.
     */
    private void updateTreeContent(boolean selectionOnly) {

        IModel model = controller.getContext().getModel();
        if (!selectionOnly) {
            controller.setTreeViewerInput(createRootNode(model));
        }

        if (!selectionOnly
                || !SELECTION_SOURCE_ID.equals(model.getSelectionSourceID())) {
            refreshSelection();
        }
    }

    /**
     * Debug mode: the root comes from DebugNodeBuilder.
     */
    public static class DebugOutlineFactory implements IOutlineViewMode.Factory {

        @Override
        public String getDisplayIconPath() {
            return "icons/outline-mode-debug.png";
        }

        @Override
        public String getDisplayToolTipText() {
            return "Semantic Debug view";
        }

        @Override
        public IOutlineViewMode create(OutlineController controller) {
            return new SemanticOutlineViewMode(controller) {
                @Override
                protected SemanticOutlineNode<IAtom> createRootNode(
                        IModel model) {
                    return DebugNodeBuilder.createRootNode(model);
                }
            };
        }
    }

    /**
     * Design mode: the root comes from ComponentsNodeBuilder.
     */
    public static class ComponentsOutlineFactory implements IOutlineViewMode.Factory {

        @Override
        public String getDisplayIconPath() {
            return "icons/outline-mode-objects.png";
        }

        @Override
        public String getDisplayToolTipText() {
            return "Design View";
        }

        @Override
        public IOutlineViewMode create(OutlineController controller) {
            return new SemanticOutlineViewMode(controller) {
                @Override
                protected SemanticOutlineNode<IAtom> createRootNode(
                        IModel model) {
                    return ComponentsNodeBuilder.createRootNode(model);
                }
            };
        }

    }
}
