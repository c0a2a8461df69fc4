/*
 * Updates a component's native view. It first runs the base ViewUpdater update. When the event
 * marks the component's direct or hierarchy flag dirty, it walks the properties declared by the
 * component's info and hands each dirty, non-disabled one to its own ViewUpdater, passing the same
 * view, manager and flag collection. It ends by adding the component's own flags to that
 * collection, which Bridge.update turns into its listener registration.
 */
package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Updates only component of its direct children, iff IComponent's
 * "model changed" or "child added"/"child removed" flags are set.
 * </p>
 */
final class ComponentUpdater extends ViewUpdater<IComponent, NativeObject>
{
    /*-[ IViewUpdater Implementation ]-----------------------------------*/

    /**
     * View updating routine.
     *
     * @param model
     * @param view
     * @param event
     * @param manager
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(IComponent model, NativeObject view,
        IModelChangeEvent event,
        IViewManager<?, NativeObject> manager,
        Collection<IFlag> flags)
    {
        // Update directly specified objects:
        super.update(model, view, event, manager, flags);
        // Do model/child flag specific stuff:
        if (event.isDirty(model.getDirectFlag()) ||
            event.isDirty(model.getHierarchyFlag())) {
            IComponentInfo info = model.getComponentInfo();
            List<? extends IPropertyInfo> list = info.getPropertyInfoList();
            for (IPropertyInfo propertyInfo : list) {
                IProperty property = model.getPropertyFor(propertyInfo.getPropertyID());
                if (needUpdate(event, property)) {
                    // The property is applied to the component's view, not to a view of its own.
                    ViewUpdater.get(property)
                        .update(property, view, event, manager, flags);
                }
            }
        }
        // Only direct change is to be listened:
        flags.add(model.getDirectFlag());
        // Both flags are added even when nothing was dirty, so the bridge keeps listening to this
        // component on every pass.
        flags.add(model.getHierarchyFlag());
    }

    private static final String [] disabled =
        new String[] {
            "animations",
            "attachedObjects",
            "contextActions",
            "actions",
            "touchBehaviors",
            "gestureHandlers"
    };

    static {
        // The array must be sorted for binarySearch, and its order as written is not alphabetical.
        Arrays.sort(disabled);
    }

    private boolean needUpdate(IModelChangeEvent event, IProperty property)
    {
        // binarySearch returns a non-negative index only on an exact match, such as 0 for
        // "actions" after sorting. A miss gives a negative insertion point, so a result above -1
        // means the property is disabled.
        if (Arrays.binarySearch(disabled, property.getPropertyInfo().getPropertyID()) > -1) {
            return false;
        }
        return event.isDirty(property.getDirectFlag()) ||
            event.isDirty(property.getHierarchyFlag());
    }
    /*===============================================================*/
}
