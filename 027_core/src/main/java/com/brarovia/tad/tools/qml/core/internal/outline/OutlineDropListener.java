/*
 * Handles drops on the outline tree in two cases: a palette item dragged in through
 * PaletteItemInfoTransfer becomes a new component, and components dragged inside the tree through
 * ComponentLocalTransfer are moved before or after a target component. validateDrop and
 * performDrop share the same two handlers. They pass CHECK while the drag hovers and CHECK_AND_ADD
 * on release, so the same rules decide both the drop feedback and the actual change. Each handler
 * fetches the page's current model context, returns false when there is none, and runs its work
 * inside one of that context's access methods.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineNode;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.util.PaletteItemInfoTransfer;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

final class OutlineDropListener extends ViewerDropAdapter {
    private final IQMLContentOutlinePage page;
    private final TreeViewer treeViewer;

    OutlineDropListener(final IQMLContentOutlinePage page, final TreeViewer treeViewer) {
        super(treeViewer);
        this.page = page;
        this.treeViewer = treeViewer;
        // Turns on the adapter's before, after and on feedback, which is what produces the
        // LOCATION_BEFORE and LOCATION_AFTER values the handlers switch on.
        setFeedbackEnabled(true);
    }

    //-----------------------------------------------
    //----Drop Validate------------------------------------------
    //-----------------------------------------------
    @Override
    public boolean validateDrop(final Object target, final int operation, final TransferData transferData) {
        // A location of 0 matches none of the LOCATION_ constants. The switch in componentDrop
        // throws on unknown locations, so 0 is mapped to LOCATION_NONE and treated like a drop on
        // the item.
        final int location = getCurrentLocation() == 0 ? LOCATION_NONE : getCurrentLocation();
        if (PaletteItemInfoTransfer.getInstance().isSupportedType(transferData)) {
            // While hovering, the decoded data may not be a PaletteItemID. That case is accepted
            // here, and performDrop later rejects it because it requires a PaletteItemID.
            final Object data = PaletteItemInfoTransfer.getInstance().nativeToJava(transferData);
            if (data instanceof PaletteItemID) {
                // The target is null when hovering over empty tree space, and componentDrop then
                // adds to the root.
                return componentDrop((SemanticOutlineNode) target, (PaletteItemID) data, location, SemanticModelUtils.InsertionAction.CHECK);
            }
            return true; // Not knowing if is or not valid the drop, we take it as valid.
        } else if (ComponentLocalTransfer.getInstance().isSupportedType(transferData) && target instanceof SemanticOutlineNode) {
            // A local move needs a node target; its related component is the anchor the dragged
            // components are placed around.
            final IComponent targetComp = (IComponent) ((SemanticOutlineNode<?>) target).getRelatedComponent();
            return moveDrop(targetComp, location, SemanticModelUtils.InsertionAction.CHECK);
        }
        return false;
    }

    //-----------------------------------------------
    //----Drop Execution------------------------------------------
    //-----------------------------------------------
    @Override
    public boolean performDrop(final Object data) {
        final Object target = getCurrentTarget();
        final int location = getCurrentLocation();
        final DropTargetEvent currentEvent = getCurrentEvent();
        // The data has already been decoded, so the current event's data type is the only way to
        // tell which transfer delivered it.
        final TransferData transferData = currentEvent.currentDataType;
        if (PaletteItemInfoTransfer.getInstance().isSupportedType(transferData)) {
            if (data instanceof PaletteItemID) {
                return componentDrop((SemanticOutlineNode) target, (PaletteItemID) data, location, SemanticModelUtils.InsertionAction.CHECK_AND_ADD);
            }
        } else if (ComponentLocalTransfer.getInstance().isSupportedType(transferData) && target instanceof SemanticOutlineNode) {
            final IComponent targetComp = (IComponent) ((SemanticOutlineNode<?>) target).getRelatedComponent();
            return moveDrop(targetComp, location, SemanticModelUtils.InsertionAction.CHECK_AND_ADD);
        }
        return false;
    }

    //-----------------------------------------------
    //----handlers------------------------------------------
    //-----------------------------------------------

    /**
     * Drops a component that was fill from a palette item into a target component/property in the content outline.
     * @param target the target component or target property of the drop
     * @param paletteItemID the component that user wants to drop
     * @param location the location of the drop.
     * @param insertionAction switch to check or perform the modifications to the model
     * @return {@code true} if the drop operation would be possible, {@code false} otherwise
     */
    private final boolean componentDrop(final SemanticOutlineNode<?> target,
                                        final PaletteItemID paletteItemID,
                                        final int location,
                                        final SemanticModelUtils.InsertionAction insertionAction) {
        // With no model context there is nothing to insert into, so the drop is refused.
        final IQMLModelContext context = page.getActualContext();
        if (context == null) {
            return false;
        }
        final Callable<Boolean> operation = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A model with unrecoverable errors accepts no insertion, both while checking and
                // while adding.
                if (context.hasAnyUnrecoverableError()) {
                    return false;
                }
                final IPaletteItemInfo paletteItem = context.getModelInfo().getPaletteItemOrNullFor(paletteItemID);
                // A null target means the drop landed outside every node, so the item is added at
                // the model root.
                if (target == null) {
                    final SemanticModelUtils.InsertionResult result = SemanticModelUtils.addPaletteItemToRoot(context, paletteItem, insertionAction);
                    result.selectCreatedComponent("outline-menu");
                    return result.isAllowedToCreate();
                }
                final Object targetObject = target.getRelatedObject();
                SemanticModelUtils.InsertionResult result;
                if (targetObject instanceof IComponent) {
                    final IComponent targetComp = (IComponent) targetObject;
                    // The location picks where the new component goes: before or after the target
                    // as a sibling, or inside it when dropped on it.
                    switch (location) {
                        case ViewerDropAdapter.LOCATION_BEFORE:
                            result = SemanticModelUtils.addPaletteItemBeforeTargetComponent(targetComp, paletteItem, insertionAction);
                            break;
                        case ViewerDropAdapter.LOCATION_AFTER:
                            result = SemanticModelUtils.addPaletteItemAfterTargetComponent(targetComp, paletteItem, insertionAction);
                            break;
                        case ViewerDropAdapter.LOCATION_ON:
                        case ViewerDropAdapter.LOCATION_NONE:
                            final IComponentInfo compInfo = paletteItem.getRootComponentInfo();
                            // Only properties of the target that accept the item's root component
                            // info count, and overly generic matches are excluded.
                            final List<IProperty> propertyList = SemanticModelUtils.getPropertiesThatAcceptComponentInfo(targetComp, compInfo, SemanticModelUtils.AllowanceKind.TOO_GENERIC_NOT_ALLOWED);
                            if (propertyList == null || propertyList.isEmpty()) {
                                return false;
                            }
                            // When only checking, one accepting property is enough to allow the
                            // drop, so no insertion result is built.
                            switch (insertionAction) {
                                case CHECK:
                                    return true;
                                case CHECK_AND_ADD:
                                    // With exactly one accepting property the item is added
                                    // straight away. With two or more, a menu of those properties
                                    // opens at the drop point, and the drop reports success before
                                    // any choice is made.
                                    if (propertyList.size() == 1) {
                                        result = SemanticModelUtils.addPaletteItemToProperty(propertyList.get(0), paletteItem, insertionAction);
                                        break;
                                    }
                                    final TargetPropertiesMenu menu = new TargetPropertiesMenu(context, treeViewer.getControl(), propertyList, compInfo, targetComp);
                                    menu.show(getCurrentEvent().x, getCurrentEvent().y);
                                    return true;
                                default:
                                    throw QMLCorePlugin.error("Unknown InsertionAction: " + insertionAction);
                            }
                            // Only reached from the single-property branch, which has set the
                            // result.
                            break;
                        default:
                            throw QMLCorePlugin.error("Unknown ViewerDropAdapter.LOCATION: " + location);
                    }
                } else if (targetObject instanceof IProperty && (location == ViewerDropAdapter.LOCATION_ON || location == ViewerDropAdapter.LOCATION_NONE)) {
                    result = SemanticModelUtils.addPaletteItemToProperty((IProperty) targetObject, paletteItem, insertionAction);
                } else {
                    return false;
                }
                result.selectCreatedComponent("outline-menu");
                return result.isAllowedToCreate();
            }
        };
        // Only the adding pass takes write access, under the label "Drop component"; the check
        // runs under synchronous read access, so hovering never edits the model.
        if (insertionAction == SemanticModelUtils.InsertionAction.CHECK_AND_ADD) {
            return context.writeAccess("Drop component", operation).booleanValue();
        } else {
            return context.readInSyncAccess(operation).booleanValue();
        }
    }

    private boolean moveDrop(final IComponent target, final int location, final SemanticModelUtils.InsertionAction insertionAction) {
        final IQMLModelContext context = page.getActualContext();
        if (context == null) {
            return false;
        }
        // A one-element array lets the anonymous Runnable pass its answer back, since captured
        // locals must be final.
        final boolean[] result = new boolean[1];
        // Both the check and the move run under write access; the result stays false when the
        // model has unrecoverable errors.
        context.writeAccess("Create Object", new Runnable() {
            @Override
            public void run() {
                if (!context.hasAnyUnrecoverableError()) {
                    switch (location) {
                        case ViewerDropAdapter.LOCATION_BEFORE:
                        case ViewerDropAdapter.LOCATION_AFTER:
                            // The components being moved are taken from the viewer's current
                            // selection, not from the transferred string.
                            final TreeSelection selection = (TreeSelection) getViewer().getSelection();
                            // Moves the selected components into the array value that owns the
                            // target, placing them before or after it according to the location.
                            result[0] = SemanticModelUtils.moveComponentInfoToArrayValue( //
                                    SemanticModelUtils.getOwnerArrayValue(target), //
                                    target, //
                                    selection.toList(), //
                                    location, insertionAction);
                            break;
                        case ViewerDropAdapter.LOCATION_ON:
                        case ViewerDropAdapter.LOCATION_NONE:
                        // Dropping onto a component is not a valid move target, so only reordering
                        // next to a sibling is accepted.
                        default:
                            result[0] = false;
                            break;
                    }
                }
            }
        });
        return result[0];
    }
}
