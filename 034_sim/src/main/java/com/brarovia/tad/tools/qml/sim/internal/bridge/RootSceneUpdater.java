/*
 * Sets the scene Page's content from the model's root component. When the root is an abstract
 * page, a concrete page is chosen first. For a navigation pane this is the selected page or the
 * first stack entry; for a tabbed pane it is the selected page or the page inside the first tab; a
 * plain page is used as it is. The page's "content" component is then turned into a Control
 * through the manager. A root that is not a page is shown directly if it is a control. A flag
 * logger runs around all of this, and the flags it records are merged with the model's direct and
 * selection flags into the caller's collection.
 */
package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.sim.control.Control;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.control.Page;
import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class RootSceneUpdater extends ViewUpdater<IModel, Page> {
    
    @Override
    public void update(IModel model, Page view, IModelChangeEvent event, IViewManager<?, NativeObject> manager, Collection<IFlag> flags) {
        super.update(model, view, event, manager, flags);
        
        // The token returned here must be passed to stopFlagLogger below; the set that call
        // returns is merged into flags.
        Object flagLoger = model.getContext().startFlagLogger();
        
        IComponent root = model.getRootComponent();
        // With no root component the scene content is left as it is, and only the flags are added.
        if (root != null) {
            if (DesignUtil.isAbstractPage(root)) {
                IComponent page = null;
                if (DesignUtil.isNavigationPane(root)) {
                    page = getBestMatchInNP(model, root);
                } else if (DesignUtil.isTabbedPane(root)) {
                    page = getBestMatchInTP(model, root);
                } else if (DesignUtil.isPage(root)) {
                    page = root;
                } else {
                    // An abstract page that is none of the three known kinds leaves page null,
                    // which leads to the branch below that clears the content.
                    logger.fine(String.format("Trying to"));
                }
                // The page is checked again because the selection or stack lookups can return a
                // component that is not a page, or null.
                if (page != null && DesignUtil.isPage(page)) {
                    IProperty content = page.getPropertyFor("content");
                    IComponentValue value = null;
                    // For a phantom array only the first element counts; an empty array leaves
                    // value null, and the content is then cleared.
                    if (DesignUtil.isPhantomArray(content)) {
                        IArrayValue arrayValue = (IArrayValue)content.getValue();
                        List<? extends IValue> valueList = arrayValue.getValueList();
                        if (!valueList.isEmpty()) {
                            IValue phantomValue = valueList.get(0);
                            if (phantomValue instanceof IComponentValue) {
                                value = (IComponentValue) phantomValue;
                            }
                        }
                    } else {
                        // Outside the phantom-array case, the content value must be a component
                        // value or null, because it is cast directly.
                        value = (IComponentValue)content.getValue();
                    }
                    if (value != null) {
                        IComponent component = value.getComponent();
                        // A value whose component is null or not a control leaves the current
                        // scene content unchanged rather than clearing it.
                        if (component != null && DesignUtil.isControl(component)) {
                            Control control = (Control)((IViewManager<IComponent, NativeObject>) manager).modelToView(component, true, event);
                            view.setContent(control);
                            flags.add(component.getDirectFlag());
                        }
                    } else {
                        view.setContent(null);
                    }
                    flags.add(content.getDirectFlag());
                } else {
                    logger.severe(
                            String.format(
                                    "Model root property is null or not a page. Cleaning scene content and giving up. Model root: %s",
                                    root));
                    view.setContent(null);
                }
            } else {
                // A root that is not an abstract page is used directly as the content only if it
                // is a control; otherwise the scene is emptied.
                if (DesignUtil.isControl(root)) {
                    Control content = (Control)((IViewManager<IComponent, NativeObject>) manager).modelToView(root, true, event);
                    view.setContent(content);
                    flags.add(root.getDirectFlag());
                } else {
                    view.setContent(null);
                }
            }
        }
        Set<IFlag> flagSet = model.getContext().stopFlagLogger(flagLoger);
        flags.addAll(flagSet);
        flags.add(model.getDirectFlag());
        flags.add(model.getSelectionFlag());
    }
    
    /**
     * Prefers the page found in the current selection. Otherwise it uses the component of the
     * first "stack" entry if that entry is a component value. It returns null when the stack has
     * no value, is empty, or starts with another kind of value.
     */
    private IComponent getBestMatchInNP(IModel model, IComponent root) {
        List<? extends IComponent> list = model.getSelectedComponentList();
        IComponent component = getSelectedPage(list);
        if (component == null) {
            IProperty stack = root.getPropertyFor("stack");
            IArrayValue pages = (IArrayValue) stack.getValue();
            if (pages != null) {
                List<? extends IValue> pageList = pages.getValueList();
                if (!pageList.isEmpty()) {
                    IValue value = pageList.get(0);
                    if (value instanceof IComponentValue) {
                        IComponentValue componentValue =(IComponentValue) value;
                        return componentValue.getComponent();
                    }
                }
            }
        }
        return component;
    }
    
    /**
     * Prefers the page found in the selection. Otherwise it looks in the first tab's default
     * property and returns the component of its first element, but only when that property is a
     * phantom array. Every other case returns null.
     */
    private IComponent getBestMatchInTP(IModel model, IComponent root) {
        List<? extends IComponent> list = model.getSelectedComponentList();
        IComponent component = getSelectedPage(list);
        if (component == null) {
            IProperty tabs = root.getPropertyFor("tabs");
            IArrayValue tabsValue = (IArrayValue) tabs.getValue();
            if (tabsValue != null) {
                List<? extends IValue> pageList = tabsValue.getValueList();
                if (!pageList.isEmpty()) {
                    // The first tab entry is cast without a check, so the tabs array is expected
                    // to hold component values.
                    IComponentValue value = (IComponentValue) pageList.get(0);
                    IComponent candidTab = value.getComponent();
                    if (candidTab != null) {
                        IProperty content = candidTab.getPropertyFor(getDefaultPropertyID(candidTab));
                        if (content != null) {
                            IValue pageValue = content.getValue();
                            if (DesignUtil.isPhantomArray(content)) {
                                IArrayValue av = (IArrayValue) pageValue;
                                List<? extends IValue> values = av.getValueList();
                                if (!values.isEmpty()) {
                                    IValue valueCandid = values.get(0);
                                    if (valueCandid instanceof IComponentValue) {
                                        IComponentValue iComponentValue = (IComponentValue)valueCandid;
                                        return iComponentValue.getComponent();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return component;
    }

    private String getDefaultPropertyID(IComponent candidTab) {
        return candidTab.getComponentInfo().getDefaultPropertyInfo().getPropertyID(); 
    }

    /**
     * Walks up from each selected component through DesignUtil.getParent until it reaches a page.
     * Walking stops at a component with no owner before that component is tested, so an ownerless
     * page is never matched. The first page found wins. If a later selection leads to a different
     * page, the first page is returned at once. For example, a button and a label both in page P
     * give P; a button in P and a label in Q also give P, and a fine message is logged.
     */
    private IComponent getSelectedPage(List<? extends IComponent> list) {
        IComponent result = null;
        for (IComponent component : list) {
            IComponent candid = component;
            do {                
                if (candid.getOwner() == null) {
                    break;
                }
                if (DesignUtil.isPage(candid)) {
                    
                    if (result == null) {
                        result = candid;
                    } else {
                        if (!candid.equals(result)) {
                            logger.fine(String.format("Forcibly returning %s as there is more then one page in selection %s.", result, list));
                            return result;
                        }
                    }
                    break;
                } else {
                    candid = DesignUtil.getParent(candid);
                }
            } while (candid != null);
        }
        return result;
    }
}
