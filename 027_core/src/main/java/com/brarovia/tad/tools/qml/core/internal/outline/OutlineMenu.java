/*
 * Builds and runs the outline tree's right-click menu: an Add cascade, Move Up, Move Down and
 * Delete. Each time the menu opens, a listener running under read access sets Move and Delete from
 * the current tree selection and rebuilds the Add submenu from the palette categories; when it
 * closes, all items are enabled again. Clicks come through widgetSelected, which runs moves and
 * deletes under write access or hands Add entries to addToModel. The static helpers reach the menu
 * only through the ContextMenuSemanticDelegate interface, which this class implements by toggling
 * its own items and resolving tree nodes to model atoms. Reordering copies the owning array's
 * value list, shifts the wrapping component value one slot and passes the new order to reorder.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.util.AtomAtTextIndexResolver;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineNode;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentOwner;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.AllowanceKind;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionAction;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionResult;
import com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Manages the right-click context menu of the outline tree.
 */
public class OutlineMenu implements SelectionListener, ContextMenuSemanticDelegate {

    /**
     * Selection key passed to selectCreatedComponent after an object is added from this menu.
     */
    public static final String SELECTION_OUTLINE_MENU = "outline-menu";

    /**
     * Suffix appended to the label of a disabled entry whose component info is not visible in the
     * model info, giving labels like "X (missing import)".
     */
    private static String MISSING_IMPORTS = " (missing import)";

    /**
     * Popup menu attached to the tree control; dispose() releases it.
     */
    private final Menu rootMenu;

    /**
     * Fixed items created once in the constructor; widgetSelected tells them apart from Add
     * entries by comparing references.
     */
    private final MenuItem addMenuItem;
    private final MenuItem moveUpMenuItem;
    private final MenuItem moveDownMenuItem;
    private final MenuItem deleteMenuItem;

    /**
     * Add submenu; it is emptied and refilled every time the root menu is shown.
     */
    private final Menu addMenu;

    private final OutlineController controller;
    private final TreeViewer treeViewer;

    /**
     * The label also acts as a marker: isAttachedObject checks for it in a parent item's text.
     */
    private static final String MENU_ITEM_ADD = "Add"; //$NON-NLS-1$

    /**
     * Used both as the label and as the data of the Attached Objects cascade, so that item's data
     * is never a palette or component info.
     */
    private static final String MENU_ITEM_ATTACHED_OBJECTS = "Attached Objects"; //$NON-NLS-1$
    /**
     * Property ID checked on component infos and on selected properties to find where attached
     * objects can go.
     */
    private static final String ATTACHED_OBJECTS_ID = "attachedObjects"; //$NON-NLS-1$

    /**
     * Builds the fixed layout: Add with its submenu, a separator, Move Up and Move Down, a
     * separator, then Delete. This object listens to the three fixed items; Add entries get their
     * listener when they are generated.
     */
    public OutlineMenu(OutlineController controller, final TreeViewer treeViewer) {
        this.controller = controller;
        this.treeViewer = treeViewer;

        rootMenu = new Menu(treeViewer.getControl());
        addMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
        addMenuItem.setText(MENU_ITEM_ADD);
        addMenu = new Menu(addMenuItem);
        addMenuItem.setMenu(addMenu);

        new MenuItem(rootMenu, SWT.SEPARATOR);

        moveUpMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
        moveUpMenuItem.setText("Move Up"); //$NON-NLS-1$
        moveUpMenuItem.addSelectionListener(this);

        moveDownMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
        moveDownMenuItem.setText("Move Down"); //$NON-NLS-1$
        moveDownMenuItem.addSelectionListener(this);

        new MenuItem(rootMenu, SWT.SEPARATOR);

        deleteMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
        deleteMenuItem.setText("Delete"); //$NON-NLS-1$
        deleteMenuItem.addSelectionListener(this);

        // Menu state is computed lazily when the menu appears, not when the selection changes.
        rootMenu.addMenuListener(new MenuListener() {

            public void menuShown(MenuEvent arg0) {
                final IQMLModelContext context = controller.getContext();

                // Read access keeps the model from changing while the selection is being examined.
                context.readAccess(new Runnable() {
                    public void run() {
                        if (!context.hasAnyUnrecoverableError()) {
                            final TreeSelection selection = (TreeSelection) treeViewer.getSelection();

                            // Move and Delete are set first, and the Add submenu is emptied before
                            // it is regenerated so that entries from the previous showing do not
                            // pile up.
                            disableMenuItems(selection.iterator(), OutlineMenu.this);
                            emptyAddMenu();

                            // Add is enabled only when generateAddMenu reports at least one usable
                            // entry. This overrides any Add change disableMenuItems made through
                            // setEnabledAllMenuItems.
                            addMenuItem.setEnabled(generateAddMenu(selection));
                        } else {
                            // While the model has an unrecoverable error, every item is disabled,
                            // Add included.
                            setEnabledAllMenuItems(false, OutlineMenu.this);
                            return;
                        }
                    }
                });
            }

            // disableMenuItems only ever disables the Move items, so reopening relies on this
            // reset to start with all items enabled. While the model is in error, everything stays
            // disabled.
            public void menuHidden(MenuEvent arg0) {
                final IQMLModelContext context = controller.getContext();

                context.readAccess(new Runnable() {
                    public void run() {
                        if (!context.hasAnyUnrecoverableError()) {
                            setEnabledAllMenuItems(true, OutlineMenu.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Each entry's cascade submenu is disposed before the entry. getItems returns an array
     * snapshot, so disposing items during the loop does not disturb it.
     */
    private void emptyAddMenu() {
        for (MenuItem item : addMenu.getItems()) {
            Menu menu = item.getMenu();
            if (menu != null) {
                menu.dispose();
            }
            item.dispose();
        }
    }

    public void dispose() {
        rootMenu.dispose();
    }

    public Menu getRootMenu() {
        return rootMenu;
    }

    /**
     * Returns whether Add should be enabled. With nothing selected, entries are offered only when
     * the model has no root component yet, so they would create the root. With exactly one node
     * selected, entries add children to the atom that node resolves to. Two or more selected
     * nodes, or a node that resolves to no atom, give false. In each false case the submenu is
     * left empty.
     */
    public boolean generateAddMenu(TreeSelection selection) {
        IAtom targetObject = null;
        if (selection.size() == 0) {
            // add dynamic components into the top level
            IModel model = controller.getContext().getModel();
            if (model.getRootComponent() != null) {
                return false;
            }
        } else if (selection.size() == 1) {
            // add as a child object
            final Object target = selection.getFirstElement();
            // The node is resolved to its atom synchronously under read access, and the atom is
            // returned from the callable.
            targetObject = controller.getContext().readInSyncAccess(new Callable<IAtom>() {
                public IAtom call() {
                    return getRelatedObject(target);
                }
            });
            if (targetObject == null) {
                return false;
            }
        } else {
            return false;
        }

        // A null target here stands for the empty-selection root case.
        return createAddMenu(targetObject, addMenuItem, controller.getContext(), addMenu, this);
    }

    /**
     * Fills parentMenu for a target and returns true when at least one entry that is not a
     * separator ends up enabled. A null target means the model root, a component means its
     * children, and a property means values of that property. Any other atom returns false without
     * building anything. A property whose ID is the attached-objects ID gets a flat, sorted list
     * of component infos from generateObjectsMenu in place of the palette categories.
     */
    public static boolean createAddMenu(final IAtom targetObject, MenuItem rootMenuItem, final IQMLModelContext context,
            Menu parentMenu, SelectionListener listener) {
        final IModelInfo modelInfo = context.getModelInfo();

        IComponent targetComponent = null;
        IProperty targetProperty = null;

        if (targetObject instanceof IComponent) {
            targetComponent = (IComponent) targetObject;
        } else if (targetObject instanceof IProperty) {
            targetProperty = (IProperty) targetObject;

            if (isAttachedObjectsProperty(targetProperty)) {
                rootMenuItem.setMenu(generateObjectsMenu(rootMenuItem, false, modelInfo, listener));
                return true;
            }
        } else if (targetObject != null) {
            return false;
        }

        // Reattaches parentMenu in case an earlier attached-objects showing replaced it on this
        // item.
        rootMenuItem.setMenu(parentMenu);

        // Non-dynamic palette categories come first, then dynamic ones, and each group is followed
        // by a separator.
        populateMenuWithComponents(parentMenu, targetComponent, targetProperty, false, listener, context);
        new MenuItem(parentMenu, SWT.SEPARATOR);
        populateMenuWithComponents(parentMenu, targetComponent, targetProperty, true, listener, context);
        new MenuItem(parentMenu, SWT.SEPARATOR);

        // Cascade for adding to a component's attached objects. It stays disabled for the root and
        // property cases because only component targets are checked below.
        MenuItem attachedObjectsMenuItem = new MenuItem(parentMenu, SWT.CASCADE);
        attachedObjectsMenuItem.setText(MENU_ITEM_ATTACHED_OBJECTS);
        attachedObjectsMenuItem.setData(MENU_ITEM_ATTACHED_OBJECTS);

        boolean hasAttachedObjects = false;

        // The entry is offered only when the target component's info declares a property with the
        // attached-objects ID.
        if (targetObject instanceof IComponent) {
            IComponentInfo cInfo = ((IComponent) targetObject).getComponentInfo();

            if (cInfo.getPropertyInfoOrNullFor(ATTACHED_OBJECTS_ID) != null) {
                hasAttachedObjects = true;
            }
        }

        if (hasAttachedObjects) {
            // generateObjectsMenu attaches the list to this item itself and disables the item when
            // no component info qualifies.
            generateObjectsMenu(attachedObjectsMenuItem, false, modelInfo, listener);
        } else {
            attachedObjectsMenuItem.setEnabled(false);
        }

        // Check to see if the menu has any enabled items.
        for (MenuItem item : parentMenu.getItems()) {
            // Separators are skipped. An enabled Attached Objects item alone is enough to return
            // true, even when every category is disabled.
            if (item.getStyle() != SWT.SEPARATOR && item.isEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds one cascade per palette category whose dynamic flag equals dynamicComponents. Each
     * palette item becomes an entry whose enabled state comes from a SemanticModelUtils check run
     * with InsertionAction.CHECK. The check depends on the target: a property, the root when no
     * component is given, or a component.
     */
    private static void populateMenuWithComponents(Menu menu, IComponent targetComponent, IProperty targetProperty,
            boolean dynamicComponents, SelectionListener listener, IQMLModelContext context) {

        final IModelInfo modelInfo = context.getModelInfo();

        for (IPaletteCategoryInfo categoryInfo : modelInfo.getPaletteCategoryList()) {
            if (categoryInfo.isDynamic() != dynamicComponents) {
                continue;
            }

            MenuItem categoryMenuItem = new MenuItem(menu, SWT.CASCADE);
            categoryMenuItem.setText(categoryInfo.getDisplayName());
            categoryMenuItem.setData(categoryInfo);
            Menu categoryMenu = new Menu(categoryMenuItem);
            categoryMenuItem.setMenu(categoryMenu);

            // A category is enabled only when at least one of its items is enabled.
            boolean anyEnabled = false;

            for (IPaletteItemInfo itemInfo : modelInfo.getPaletteItemList(categoryInfo)) {
                MenuItem itemMenuItem = null;

                // compInfo may be null. The property and root checks receive it unchanged, while
                // the component branch leaves a null item disabled.
                IComponentInfo compInfo = itemInfo.getRootComponentInfo();
                boolean enabled = false;

                if (targetProperty != null) {
                    enabled = SemanticModelUtils
                            .addComponentInfoToProperty(targetProperty, compInfo, InsertionAction.CHECK)
                            .isAllowedToCreate();
                } else {
                    // Check whether it's the root.
                    if (targetComponent == null) {
                        enabled = SemanticModelUtils.addComponentInfoToRoot(context, compInfo, InsertionAction.CHECK)
                                .isAllowedToCreate();
                    } else {
                        if (compInfo != null) {
                            // TOO_GENERIC_NOT_ALLOWED is the same allowance addToModel uses for a
                            // non-attached add to a component, so the check matches the later
                            // insertion.
                            enabled = SemanticModelUtils.addPaletteItemToComponent(targetComponent, itemInfo,
                                    AllowanceKind.TOO_GENERIC_NOT_ALLOWED, InsertionAction.CHECK)
                                    .isAllowedToCreate();

                            // Only add property menu if there is more than one possible property to add this to
                            if (enabled) {
                                List<IProperty> propertyList = SemanticModelUtils.getPropertiesThatAcceptComponentInfo(
                                        targetComponent, compInfo, AllowanceKind.TOO_GENERIC_NOT_ALLOWED);

                                // If two or more properties of the component accept the item, the
                                // entry becomes a cascade built by TargetPropertiesMenu and
                                // receives no listener here. If exactly one accepts it, a plain
                                // entry is created below.
                                if (propertyList.size() > 1) {
                                    itemMenuItem = new MenuItem(categoryMenu, SWT.CASCADE);
                                    new TargetPropertiesMenu(context, itemMenuItem, propertyList, compInfo,
                                            targetComponent);
                                }
                            }
                        }
                    }
                }

                // Plain entries send their clicks to the listener. Through widgetSelected they
                // reach addToModel.
                if (itemMenuItem == null) {
                    itemMenuItem = new MenuItem(categoryMenu, SWT.NONE);
                    itemMenuItem.addSelectionListener(listener);
                }

                itemMenuItem.setText(itemInfo.getDisplayDesc().getDisplayName());
                // The palette item info is stored as data; addToModel uses it to choose the
                // palette insertion path.
                itemMenuItem.setData(itemInfo);

                if (enabled) {
                    anyEnabled = true;
                } else {
                    // Only disabled entries get the missing-import suffix, and only when the
                    // component info is not visible in the model info.
                    if (!modelInfo.isVisibleComponentInfo(compInfo)) {
                        itemMenuItem.setText(itemMenuItem.getText() + MISSING_IMPORTS);
                    }
                }

                itemMenuItem.setEnabled(enabled);
            }

            categoryMenuItem.setEnabled(anyEnabled);
        }
    }

    public void widgetDefaultSelected(SelectionEvent evt) {
        // do nothing
    }

    /**
     * The selection is captured before the write access, so the move and delete runnables act on
     * the nodes that were selected when the item was clicked.
     */
    public void widgetSelected(SelectionEvent e) {
        if (!(e.getSource() instanceof MenuItem)) {
            return;
        }

        final TreeSelection selection = (TreeSelection) treeViewer.getSelection();

        MenuItem menuItem = (MenuItem) e.getSource();
        final IQMLModelContext context = controller.getContext();

        if (menuItem == moveUpMenuItem) {
            context.writeAccess("Move Object Up", new Runnable() {
                public void run() {
                    if (!context.hasAnyUnrecoverableError()) {
                        // Moving up goes through the selection in forward order. With adjacent
                        // selected values at indices 1 and 2, the first goes to 0 and then the
                        // second goes to 1, so their relative order is kept.
                        moveObjectsUp(selection.iterator(), OutlineMenu.this);
                    }
                }
            });
        } else if (menuItem == moveDownMenuItem) {
            context.writeAccess("Move Object Down", new Runnable() {
                public void run() {
                    if (!context.hasAnyUnrecoverableError()) {
                        // Moving down needs the list form because it walks backwards. Going
                        // forward, values at 1 and 2 would swap and then swap back, leaving them
                        // unmoved; going backwards, 2 moves to 3 and then 1 moves to 2.
                        moveObjectsDown(selection.toList(), OutlineMenu.this);
                    }
                }
            });
        } else if (menuItem == deleteMenuItem) {
            context.writeAccess("Delete Object", new Runnable() {
                public void run() {
                    if (!context.hasAnyUnrecoverableError()) {
                        deleteObjects(selection.iterator(), OutlineMenu.this);
                    }
                }
            });
        } else {
            // Any other menu item is treated as an Add entry.
            addToModel(e, menuItem, context, this);
        }
    }

    /**
     * Performs an Add under a write access labelled "Add Object". The clicked item's data picks
     * the path: a palette item info uses the palette-item insertion, and a component info from an
     * objects list uses the component-info insertion. The target is chosen again from the
     * delegate's current selection. Every insertion uses CHECK_AND_ADD, and the result is passed
     * to the delegate and then asked to select the created component.
     */
    public static void addToModel(final Object event, final MenuItem menuItem, final IQMLModelContext context,
            final ContextMenuSemanticDelegate delegate) {
        final String DESIGN_ADD = "Add Object";

        context.writeAccess(DESIGN_ADD, new Runnable() {
            public void run() {
                if (context.hasAnyUnrecoverableError()) {
                    return;
                }

                Object data = menuItem.getData();

                IComponentInfo compInfo;
                IPaletteItemInfo paletteItemInfo;

                if (data instanceof IPaletteItemInfo) {
                    paletteItemInfo = (IPaletteItemInfo) data;
                    compInfo = paletteItemInfo.getRootComponentInfo();
                } else if (data instanceof IComponentInfo) {
                    paletteItemInfo = null;
                    compInfo = (IComponentInfo) data;
                } else {
                    // Any other data type is reported as an error and aborts the add.
                    throw QMLCorePlugin.error("OutlineMenu: attempt to add " + data);
                }

                IModelInfo modelInfo = context.getModelInfo();
                // Component infos that the current model info does not know about are silently
                // ignored.
                if (!modelInfo.hasComponentInfo(compInfo)) {
                    return;
                }

                InsertionResult result;

                // The selection size is read from the delegate when the write runs, not when the
                // menu was shown.
                if (delegate.getSelectionSize() == 0) {
                    // add dynamic component into the top level
                    IModel model = context.getModel();
                    // Same rule as generateAddMenu: a top-level add is allowed only while the
                    // model has no root component.
                    if (model.getRootComponent() != null) {
                        return;
                    }

                    // Add to root object
                    if (paletteItemInfo == null) {
                        result = SemanticModelUtils.addComponentInfoToRoot(context, compInfo,
                                InsertionAction.CHECK_AND_ADD);
                    } else {
                        result = SemanticModelUtils.addPaletteItemToRoot(context, paletteItemInfo,
                                InsertionAction.CHECK_AND_ADD);
                    }
                } else {
                    // add as a child object
                    Object first = delegate.getLeadElement();
                    // Only the lead element is used; any other selected nodes are ignored.
                    Object target = delegate.getRelatedObject(first);

                    if (target instanceof IProperty) {
                        if (paletteItemInfo == null) {
                            result = SemanticModelUtils.addComponentInfoToProperty((IProperty) target, compInfo,
                                    InsertionAction.CHECK_AND_ADD);
                        } else {
                            result = SemanticModelUtils.addPaletteItemToProperty((IProperty) target, paletteItemInfo,
                                    InsertionAction.CHECK_AND_ADD);
                        }
                    } else if (target instanceof IComponent) {
                        // An objects-list entry under Add or under Attached Objects is inserted
                        // with ATTACHED_OBJECTS_ONLY. A palette entry is inserted with the regular
                        // allowance.
                        boolean addToAttachedObjects = isAttachedObject(menuItem);

                        AllowanceKind allowanceKind = addToAttachedObjects ? AllowanceKind.ATTACHED_OBJECTS_ONLY
                                : AllowanceKind.TOO_GENERIC_NOT_ALLOWED;

                        if (paletteItemInfo == null) {
                            result = SemanticModelUtils.addComponentInfoToComponent((IComponent) target, compInfo,
                                    allowanceKind, InsertionAction.CHECK_AND_ADD);
                        } else {
                            result = SemanticModelUtils.addPaletteItemToComponent((IComponent) target, paletteItemInfo,
                                    allowanceKind, InsertionAction.CHECK_AND_ADD);
                        }
                    } else {
                        // Targets that are neither a property nor a component make the add do
                        // nothing.
                        return;
                    }
                }

                // This class's postProcessInsertionResult is empty, so for the outline menu only
                // the selection step follows.
                delegate.postProcessInsertionResult(event, result);
                result.selectCreatedComponent(SELECTION_OUTLINE_MENU);
            }
        });
    }

    /**
     * Sets Delete, both Move items and Add to the same state through the delegate.
     */
    private static void setEnabledAllMenuItems(boolean enabled, ContextMenuSemanticDelegate delegate) {
        delegate.canRemove(enabled);
        delegate.canReorder(enabled);
        delegate.canAdd(enabled);
    }

    /**
     * Enables Delete and then narrows Move Up and Move Down according to the selected nodes. Move
     * items are never turned on here, so they keep whatever state they had. An empty selection
     * turns off Delete and both Moves but leaves Add alone. The loop stops at the first node that
     * rules out reordering. Array-edge checks add up across nodes: selecting both the first and
     * the last element of one array disables both Moves.
     */
    public static void disableMenuItems(Iterator<?> iterator, ContextMenuSemanticDelegate delegate) {
        if (!iterator.hasNext()) {
            delegate.canReorder(false);
            delegate.canRemove(false);
            return;
        }

        delegate.canRemove(true);

        IAtom relatedObject;

        while (iterator.hasNext()) {
            Object node = iterator.next();
            relatedObject = delegate.getRelatedObject(node);

            if (relatedObject == null) {
                // A node with no atom turns off every item. In menuShown, Add is set again
                // afterwards from generateAddMenu.
                setEnabledAllMenuItems(false, delegate);
                break;
            }

            if (relatedObject instanceof IProperty) {
                IProperty property = (IProperty) relatedObject;

                if (property.isDefaultProperty()) {
                    // A default property stands in for the component that owns it.
                    relatedObject = property.getOwner();
                } else {
                    // can't tell if it is OK to swap or not - can't move nodes
                    // in a <list>
                    delegate.canReorder(false);
                    break;
                }
            }

            if (relatedObject instanceof IComponent) {
                IComponentOwner owner = ((IComponent) relatedObject).getOwner();

                if (owner instanceof IComponentValue) {
                    IValueOwner owner3 = ((IComponentValue) owner).getOwner();

                    // Object must be an array type
                    if (owner3 instanceof IArrayValue) {
                        ArrayList<IValue> ar = new ArrayList<IValue>(((IArrayValue) owner3).getValueList());

                        // The component's IComponentValue wrapper is found by its position in a
                        // copy of the array's value list. A single-element array has index 0,
                        // which is also the last index, so both Moves are disabled.
                        int index = ar.indexOf(owner);

                        // Can't move beyond array length of objects
                        if (index == 0) {
                            delegate.canMoveUp(false);
                        }

                        if (index == (ar.size() - 1)) {
                            delegate.canMoveDown(false);
                        }

                    } else {
                        // can't tell if it is OK to swap or not - can't move
                        // nodes in a <list>
                        delegate.canReorder(false);
                        break;
                    }
                } else {
                    // can't tell if it is OK to swap or not - can't move nodes
                    // not in a <list>
                    delegate.canReorder(false);
                    break;
                }
            } else {
                // Atoms that are neither components nor default properties disable every item.
                setEnabledAllMenuItems(false, delegate);
                break;
            }
        }

    }

    /**
     * For each selected node, finds the IComponentValue wrapping the node's component inside an
     * IArrayValue and moves it one place earlier. Nodes that resolve to nothing, nodes not held in
     * an array, and values already at index 0 are skipped. Each move rebuilds the whole order and
     * passes it to reorder.
     */
    public static void moveObjectsUp(Iterator<?> iterator, ContextMenuSemanticDelegate delegate) {
        Object node;
        IAtom relatedObject;

        while (iterator.hasNext()) {
            node = iterator.next();
            relatedObject = delegate.getRelatedObject(node);

            if (relatedObject == null) {
                continue;
            }

            if (relatedObject instanceof IProperty) {
                IProperty property = (IProperty) relatedObject;

                if (property.isDefaultProperty()) {
                    relatedObject = relatedObject.getOwner();
                }
            }

            IAtom owner = relatedObject.getOwner();

            if (owner instanceof IComponentValue) {
                IValueOwner owner1 = ((IComponentValue) owner).getOwner();

                // Object must be an array type
                if (owner1 instanceof IArrayValue) {
                    IArrayValue cArray = (IArrayValue) owner1;

                    // The array value list is copied, the copy is edited, and the full new order
                    // is handed to reorder. For example, [a, b, c] with b at index 1 becomes [a,
                    // c] and then [b, a, c].
                    ArrayList<IValue> ar = new ArrayList<IValue>(cArray.getValueList());

                    int index = ar.indexOf(owner);

                    // Can't move beyond array length of objects
                    if (index > 0) {
                        ar.remove(index);
                        ar.add(index - 1, (IValue) owner);

                        cArray.reorder(ar);
                    }
                }
            }
        }
    }

    /**
     * Mirror of moveObjectsUp that walks the list from the last element to the first and moves
     * each value one place later.
     */
    public static void moveObjectsDown(List<?> selectedList, ContextMenuSemanticDelegate delegate) {
        Object node;
        IAtom relatedObject;

        for (int i = selectedList.size() - 1; i >= 0; i--) {
            node = selectedList.get(i);

            relatedObject = delegate.getRelatedObject(node);

            if (relatedObject == null) {
                continue;
            }

            if (relatedObject instanceof IProperty) {
                IProperty property = (IProperty) relatedObject;

                if (property.isDefaultProperty()) {
                    relatedObject = relatedObject.getOwner();
                }
            }

            IAtom owner = relatedObject.getOwner();

            if (owner instanceof IComponentValue) {
                IValueOwner owner2 = ((IComponentValue) owner).getOwner();

                // Object must be an array type
                if (owner2 instanceof IArrayValue) {
                    IArrayValue cArray = (IArrayValue) owner2;

                    ArrayList<IValue> ar = new ArrayList<IValue>(cArray.getValueList());

                    int index = ar.indexOf(owner);

                    // Can't move beyond array length of objects
                    if (index < (ar.size() - 1)) {
                        ar.remove(index);
                        ar.add(index + 1, (IValue) owner);

                        cArray.reorder(ar);
                    }
                }
            }
        }
    }

    /**
     * Deletes each selected node's atom. A default property stands for its owning component, which
     * is removed from its parent. A non-default property keeps its place and only has its value
     * reset. Nodes that resolve to nothing or to other atoms are skipped, and only atoms still
     * connected to the model are changed.
     */
    public static void deleteObjects(Iterator<?> iterator, ContextMenuSemanticDelegate delegate) {
        Object node;
        IAtom relatedObject;
        while (iterator.hasNext()) {
            node = iterator.next();

            relatedObject = delegate.getRelatedObject(node);

            if (relatedObject == null) {
                continue;
            }

            if (relatedObject instanceof IProperty) {
                IProperty property = (IProperty) relatedObject;

                if (property.isDefaultProperty()) {
                    relatedObject = relatedObject.getOwner();
                } else {
                    // a non-default property is reset instead of removed
                    if (property.isConnectedToModel()) {
                        property.resetValue();
                    }
                    continue;
                }
            }

            if (relatedObject instanceof IComponent) {
                IComponent comp = (IComponent) relatedObject;
                if (comp.isConnectedToModel()) {
                    comp.removeFromParent();
                }
            }
        }
    }

    /**
     * Gathers component infos that are not abstract and are visible in the model info. When custom
     * is true, only those whose asset is a QML file are kept; every call in this class passes
     * false. The list is sorted by QML name and turned into a flat menu whose entries carry the
     * component info and the listener. With no matches, the parent item is disabled and null is
     * returned, so no menu is attached.
     */
    private static Menu generateObjectsMenu(MenuItem parentMenuItem, boolean custom, final IModelInfo mInfo,
            SelectionListener listener) {
        List<IComponentInfo> compInfoList = new ArrayList<IComponentInfo>();

        for (IComponentInfo compInfo : mInfo.getComponentInfoList()) {
            if (compInfo.isAbstract()) {
                continue;
            }
            if (!mInfo.isVisibleComponentInfo(compInfo)) {
                continue;
            }
            if (custom && (compInfo.getAssetLocation().getAssetType() != IAssetLocation.Type.QML_FILE)) {
                continue;
            }
            compInfoList.add(compInfo);
        }

        Collections.sort(compInfoList, new Comparator<IComponentInfo>() {
            public int compare(IComponentInfo o1, IComponentInfo o2) {
                // Sorting is by QML name as resolved through the model info, not by the display
                // name shown on the entry.
                return o1.getQMLName(mInfo).compareTo(o2.getQMLName(mInfo));
            }
        });

        if (compInfoList.size() > 0) {
            Menu objectsMenu = new Menu(parentMenuItem);
            parentMenuItem.setMenu(objectsMenu);

            for (IComponentInfo compInfo : compInfoList) {
                MenuItem itemMenuItem = new MenuItem(objectsMenu, SWT.NONE);

                if (mInfo.isVisibleComponentInfo(compInfo)) {
                    itemMenuItem.setText(compInfo.getDisplayDesc().getDisplayName());
                } else {
                    itemMenuItem.setText(compInfo.getDisplayDesc().getDisplayName() + MISSING_IMPORTS);
                }

                itemMenuItem.setData(compInfo);
                itemMenuItem.addSelectionListener(listener);
                itemMenuItem.setEnabled(true);
            }

            parentMenuItem.setEnabled(true);
            return objectsMenu;
        } else {
            parentMenuItem.setEnabled(false);
            return null;
        }
    }

    /**
     * Compares the property's ID with the attachedObjects ID exactly.
     */
    private static boolean isAttachedObjectsProperty(IProperty property) {
        return property.getPropertyInfo().getPropertyID().equals(ATTACHED_OBJECTS_ID);
    }

    /**
     * Decides from menu structure and labels whether a clicked entry belongs to an objects list.
     * Its data must be a component info, and the parent menu's item must be labelled Add, as when
     * the list replaced the Add submenu, or Attached Objects. Palette entries carry palette item
     * infos and so always give false. Renaming either label changes this result.
     */
    private static final boolean isAttachedObject(MenuItem menuItem) {
        Menu parentMenu = menuItem.getParent();
        MenuItem parentMenuItem = parentMenu.getParentItem();
        String parentMenuItemText = parentMenuItem.getText();

        if ((menuItem.getData() instanceof IComponentInfo)
                && (parentMenuItemText.equals(MENU_ITEM_ADD) || parentMenuItemText
                        .equals(MENU_ITEM_ATTACHED_OBJECTS))) {
            return true;
        }

        return false;
    }

    /**
     * @see com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate#canRemove(boolean)
     */
    public void canRemove(boolean value) {
        deleteMenuItem.setEnabled(value);
    }

    /**
     * @see com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate#canReorder(boolean)
     */
    public void canReorder(boolean value) {
        // Sets both Move items at once.
        canMoveDown(value);
        canMoveUp(value);
    }

    /**
     * @see com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate#canMoveDown(boolean)
     */
    public void canMoveDown(boolean value) {
        moveDownMenuItem.setEnabled(value);
    }

    /**
     * @see com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate#canMoveUp(boolean)
     */
    public void canMoveUp(boolean value) {
        moveUpMenuItem.setEnabled(value);
    }

    /**
     * @see com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate#canAdd(boolean)
     */
    public void canAdd(boolean value) {
        addMenuItem.setEnabled(value);
    }

    /**
     * @see com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate#getRelatedObject(java.lang.Object)
     */
    public IAtom getRelatedObject(Object object) {
        // Outline nodes return their related object cast to IAtom. AST elements are resolved to
        // the atom at their start character index in the current context. Anything else gives
        // null, which the callers treat as a node they cannot act on.
        if (object instanceof SemanticOutlineNode) {
            return (IAtom) ((SemanticOutlineNode) object).getRelatedObject();
        }

        if (object instanceof ASTElement) {
            return AtomAtTextIndexResolver.resolveAtomAtIndex(controller.getContext(),
                    ((ASTElement) object).getStartCharIndex());
        }

        return null;
    }

    /**
     * @see com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate#getSelectionSize()
     */
    public int getSelectionSize() {
        // Read from the viewer on each call, so it reflects the selection at the moment of the
        // call.
        TreeSelection s = (TreeSelection) treeViewer.getSelection();
        return s.size();
    }

    /**
     * @see com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate#getLeadElement()
     */
    public Object getLeadElement() {
        TreeSelection s = (TreeSelection) treeViewer.getSelection();
        return s.getFirstElement();
    }

    /**
     * @see com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate#postProcessInsertionResult(java.lang.Object,
     *      com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionResult)
     */
    public void postProcessInsertionResult(Object event, InsertionResult result) {
    }
}
