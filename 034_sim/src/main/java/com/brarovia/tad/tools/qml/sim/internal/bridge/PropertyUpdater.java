/*
 * Writes one model property's current value onto a native view object. update dispatches on the
 * value's kind. Array values become a container's child controls, the first element of a phantom
 * array, or a plain array of child views. Simple values become primitives or strings, enums become
 * their index, and component and reference values are turned into views through the manager's
 * modelToView. A missing value or a BLOCK value resets the property instead. The component,
 * reference and array branches add the flags of the values they read to the caller's flags
 * collection.
 */
package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IReferenceValue;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValue.Kind;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.core.model.StringHolder;
import com.brarovia.tad.tools.qml.sim.control.Container;
import com.brarovia.tad.tools.qml.sim.control.Control;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

final class PropertyUpdater extends ViewUpdater<IProperty, NativeObject> {
    // component IDs that are never synchronized as component property values (sorted for binary search)
    private static final String[] disabled = new String[]{
        "bb::cascades::ActionItem",
        "bb::cascades::PaneProperties",
        "bb::cascades::NavigationPaneProperties"
    };
    
    static {
        // Arrays.binarySearch in noExceptions gives meaningful answers only on a sorted array, so
        // the order is fixed once when the class loads instead of depending on the order of the
        // literal.
        Arrays.sort(disabled);
    }
    
    @Override
    public void update(IProperty model, NativeObject view, IModelChangeEvent event, IViewManager<?, NativeObject> manager, Collection<IFlag> flags) {
        super.update(model, view, event, manager, flags);
        
        IValue value = model.getValue();
        // A property with no value is reset on the view only when the event is an update change;
        // for any other event nothing is written and no flags are added.
        if (value == null) {
            if (event.isUpdateChange()) {
                resetProperty(model, view);
            }
            return;
        }
        Kind kind = value.getKind();

    	switch (kind) {
    	case ARRAY:
    	    // The content check runs before the phantom-array check, so a content array is always
    	    // handled as container children; the view must be a Container in that case because it
    	    // is cast to one.
    	    if (DesignUtil.isContent(model)) {
    	        asContainerChildren(model, (Container)view, (IViewManager<IAtom, NativeObject>)manager, flags, event);
    	    } else if (DesignUtil.isPhantomArray(model)) {
    	        asPhantomArrayComponent(model, view, (IViewManager<IComponent, NativeObject>)manager, flags, event);
    	    } else {
    	        asGenericArray(model, view, (IViewManager<IAtom, NativeObject>) manager, flags, event);
    	    }
            break;
        case SIMPLE:
        	asSimple(model, view, (IViewManager<IComponent, NativeObject>)manager, flags, event);
            break;
        case COMPONENT:
        	asComponent(model, view, (IViewManager<IComponent, NativeObject>)manager, flags, event);
            break;
        case ENUM:
            asEnum(model, view, (IViewManager<IComponent, NativeObject>)manager, flags, event);
            break;
        case REFERENCE:
            asReference(model, view, (IViewManager<IComponent, NativeObject>)manager, flags, event);
            break;
        // A BLOCK value has no view value, so the property falls back to its reset state.
        case BLOCK:
            resetProperty(model, view);
            break;
        default:
            throw new BridgeException(String.format("Kind %s is not recognized for update.", kind));
    	}
    }

    /**
     * Collects a view only for elements that are component values whose component is non-null and
     * connected to the model; every other element is skipped. For example, [component A, simple 5,
     * unconnected component B] yields a one-element array holding A's view. Each kept child is
     * owned by the view under the property name plus "[]".
     */
    private void asGenericArray(IProperty model, NativeObject view, IViewManager<IAtom, NativeObject> manager, Collection<IFlag> flags, IModelChangeEvent event) {
        IArrayValue value = (IArrayValue)model.getValue();
        List<? extends IValue> valueList = value.getValueList();
        String propertyName = getPropertyName(model) + "[]";
        List<NativeObject> children = new LinkedList<NativeObject>();
        for (IValue ivalue : valueList) {
            if (Kind.COMPONENT.equals(ivalue.getKind())) {
                IComponentValue cv = (IComponentValue)ivalue;
                IComponent parent = cv.getComponent();
                if (parent != null && parent.isConnectedToModel()) {
                    flags.add(cv.getDirectFlag());
                    NativeObject obj = manager.modelToView(parent, true, event);
                	obj.setOwner(view, propertyName);
                	children.add(obj);
                }
            }
        }
        // An empty or fully skipped list still sets an empty array rather than resetting the
        // property.
        view.setProperty(getPropertyName(model), children.toArray(new NativeObject[children.size()]));
    }
    
    /**
     * Reset failures are logged as warnings and swallowed, so a property that cannot be reset does
     * not abort the rest of the update.
     */
    private void resetProperty(IProperty model, NativeObject view) {
        String propertyName = getPropertyName(model);
        try {
            view.resetProperty(propertyName);
        } catch (Exception e) {
            logger.log(Level.WARNING, String.format("Cannot reset property '%s' on %s", propertyName, view), e); 
        }
    }

    private void asEnum(IProperty model, NativeObject view, IViewManager<IComponent, NativeObject> manager, Collection<IFlag> flags, IModelChangeEvent event) {
        IEnumValue value = (IEnumValue)model.getValue();
        view.setProperty(getPropertyName(model), convertToInt(value));
    }

    /**
     * An enum is sent as the position of its current value in the enum's allowed-value list, found
     * with indexOf. For example, with allowed values [LEFT, CENTER, RIGHT] and current value
     * CENTER, the result is 1. A value missing from the list raises a BridgeException rather than
     * sending -1.
     */
    private int convertToInt(IEnumValue value) {
        IEnumInfo info = value.getEnumInfo();
        IEnumValueInfo enumValue = value.getEnumValue();
        int i = info.getEnumValueInfoList().indexOf(enumValue);
        if (i < 0) {
            throw new BridgeException(String.format("Current enum value %s is not found in list of allowed values %s%n.", enumValue, info.getEnumValueInfoList()));
        }
        return i;
    }

    /**
     * Rebuilds a container's children in three steps. It first takes the children recorded for the
     * owning component and detaches each one. It then creates or looks up a Control for every
     * connected component element and adds it to the container. Finally it records the new list
     * with the explorer. Requires the IContainerContentExplorer feature; without it a
     * BridgeException is thrown before anything changes.
     */
    private void asContainerChildren(IProperty model, Container view, IViewManager<IAtom, NativeObject> manager, Collection<IFlag> flags, IModelChangeEvent event) {
        if (!manager.isSupportedFeature(IContainerContentExplorer.class)) {
            throw new BridgeException(String.format(
                    "Cannot process list of children for Container %s. Feature %s is not supported.",
                    model.getOwner(), IContainerContentExplorer.class));
        }
        IArrayValue value = (IArrayValue)model.getValue();
        List<? extends IValue> valueList = value.getValueList();
        
        IContainerContentExplorer<IComponent, Control> cce = manager.getAs(IContainerContentExplorer.class);
        List<Control> children = new LinkedList<Control>(cce.removeChildren(model.getOwner()));
        for (Control controlToBeRemoved : children) {
            controlToBeRemoved.removeFromOwner();
        }
        children = new LinkedList<Control>();
        for (IValue ivalue : valueList) {
            if (Kind.COMPONENT.equals(ivalue.getKind())) {
                IComponentValue cv = (IComponentValue)ivalue;
                IComponent parent = cv.getComponent();
                if (parent != null && parent.isConnectedToModel()) {
                    flags.add(cv.getDirectFlag());
                    try {
                        Control control = (Control)manager.modelToView(parent, true, event);
                        // The control is detached from any current owner first, so that adding it
                        // here does not leave it attached to two parents.
                        control.removeFromOwner();
                        view.add(control);
                        children.add(control);
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, String.format("Problem occurred when trying to synchronize %s", cv.getComponent()), e);
                    }
                }
            }
        }
        logger.finest(String.format("Setting children %s into targetContainer %s", children, view));
        // The explorer gets exactly the controls that were added successfully, so they are the
        // ones detached on the next rebuild.
        cce.setChildren(model.getOwner(), children);
        flags.add(model.getDirectFlag());
    }

    private void asReference(IProperty model, NativeObject view, IViewManager<IComponent, NativeObject> manager, Collection<IFlag> flags, IModelChangeEvent event) {
        IReferenceValue value = (IReferenceValue)model.getValue();
        
        // Resolves the reference to one component; if there is none, or it is not connected to the
        // model, the property is reset. The direct flag is added in both cases.
        IComponent component = value.getReference().getSingleComponentOnly();
        if (component != null && component.isConnectedToModel()) {
            NativeObject referenceView = manager.modelToView(component, true, event);
            view.setProperty(getPropertyName(model), referenceView);
        } else {
            resetProperty(model,view);
        }
        flags.add(value.getDirectFlag());
    }

    private String getPropertyName(IProperty model) {
        return model.getPropertyInfo().getQMLName();
    }
    
    /**
     * Only the first element of a phantom array matters, and only when it is a component value. An
     * empty list or any other first element leaves the view untouched and adds no flags.
     */
    private void asPhantomArrayComponent(IProperty model, NativeObject view, IViewManager<IComponent, NativeObject> manager, Collection<IFlag> flags, IModelChangeEvent event) {
        IArrayValue value = (IArrayValue)model.getValue();
        List<? extends IValue> valueList = value.getValueList();
        if (!valueList.isEmpty()) {
            IValue phantomValue = valueList.get(0);
            if (phantomValue instanceof IComponentValue) {
                IComponentValue componentValue = (IComponentValue) phantomValue;
                asComponentImpl(model, view, manager, flags, event, componentValue);
            }
        }
    }
    

    private void asComponent(IProperty model, NativeObject view, IViewManager<IComponent, NativeObject> manager, Collection<IFlag> flags, IModelChangeEvent event) {
        IComponentValue value = (IComponentValue)model.getValue();
        asComponentImpl(model, view, manager, flags, event, value);
    }

    /**
     * A null component, or one whose ID is in the disabled list, resets the property instead of
     * getting a view. The direct and hierarchy flags are added either way.
     */
    private void asComponentImpl(IProperty model, NativeObject view, IViewManager<IComponent, NativeObject> manager, Collection<IFlag> flags, IModelChangeEvent event, IComponentValue value) {
        IComponent component = value.getComponent();
        
        if (component != null && noExceptions(component)) {
            NativeObject referenceView = manager.modelToView(component, true, event);
            view.setProperty(getPropertyName(model), referenceView);
        } else {
            resetProperty(model, view);
        }
        
        flags.add(value.getDirectFlag());
        flags.add(value.getHierarchyFlag());
    }
    
    private boolean noExceptions(IComponent component) {
        String componentID = component.getComponentInfo().getComponentID();
        // binarySearch returns a non-negative index on a hit and a negative insertion point
        // otherwise, so a result above -1 means the ID is disabled.
        if (Arrays.binarySearch(disabled, componentID) > -1) {
            return false;
        }
        return true;
    }
    
    /**
     * Converts the boxed model value to the view's type: REAL values are narrowed from Double to
     * float (0.1 becomes 0.1f), STRING values are unwrapped from their StringHolder, and URL
     * values are already plain Strings. No flags are added in this branch.
     */
    private void asSimple(IProperty model, NativeObject view, IViewManager<IComponent, NativeObject> manager, Collection<IFlag> flags, IModelChangeEvent event) {
        ISimpleValue value = (ISimpleValue)model.getValue();
        SimpleValueKind valueType = value.getSimpleValueKind();
        String propertyName = getPropertyName(model);
        switch (valueType) {
        case NULL:
            // The cast selects the NativeObject overload of setProperty for the null value.
            view.setProperty(propertyName, (NativeObject)null);
            break;
        case BOOL:
            Boolean bool = (Boolean)value.getValue();
            view.setProperty(propertyName, bool.booleanValue());
            break;
        case REAL:
            Double fov = (Double)value.getValue();
            view.setProperty(propertyName, fov.floatValue());
            break;
        case INT:
        	Integer iov = (Integer)value.getValue();
            view.setProperty(propertyName, iov.intValue());
            break;
        case STRING:
        	StringHolder shov = (StringHolder)value.getValue();
            view.setProperty(propertyName, shov.getValueString());
            break;
        case URL:
            String sov = (String)value.getValue();
            view.setProperty(propertyName, sov);
            break;
        case PAINT:
        case COLOR:
        case QDATETIME:
            // not synchronized to the view
            break;
        default:
            // Any value kind not listed above raises a BridgeException that names the property.
            throw new BridgeException(String.format("Property's '%s' value type %s cannot be resolved. Property: %s", propertyName, valueType, model));
        }
    }
}
