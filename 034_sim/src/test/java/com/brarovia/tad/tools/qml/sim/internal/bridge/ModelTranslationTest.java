package com.brarovia.tad.tools.qml.sim.internal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.core.model.StringHolder;
import com.brarovia.tad.tools.qml.sim.control.Container;
import com.brarovia.tad.tools.qml.sim.control.CustomControl;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The design canvas's model-to-view translation, on a model made of small fakes of 027's model
 * interfaces and native objects of the rendering engine's stand-in.
 */
class ModelTranslationTest {

    /** Component ids of the fake type system, each with its base type. */
    private static final Map<String, String> BASE = Map.of("bb::cascades::Container", "bb::cascades::Control",
            "bb::cascades::Label", "bb::cascades::Control", "bb::cascades::Control", "",
            "bb::cascades::DockLayout", "");
    /**
     * Holds one info object per component id, because isOrIsDerivedFrom compares infos by
     * identity.
     */
    private static final Map<String, IComponentInfo> INFOS = new HashMap<>();

    /**
     * The context resolves component ids through info(), so its lookups share the cached infos
     * with the fake components.
     */
    private final IQMLModelContext context = fake(IQMLModelContext.class, Map.of(
            "getModelInfo", fake(IModelInfo.class, Map.of("getComponentInfoForComponentID", (Function<Object[], Object>) a -> info((String) a[0])))));
    private final IModelChangeEvent event = fake(IModelChangeEvent.class, Map.of("getContext", context, "isDirty", true));
    private final IModel model = fake(IModel.class, Map.of("getContext", context));
    /**
     * JUnit makes a new test instance per method, so each test starts with an empty manager.
     */
    private final ExtensibleViewManager manager = new ExtensibleViewManager();

    @BeforeAll
    static void loadEngine() {
        // The native engine library sits beside the target folder. It must be loaded before any
        // native object is made.
        System.load(System.getProperty("engine.target") + "/../linux/x86/usr/lib/libbbcascades-IDE.so");
    }

    @Test
    void containerWithChildIsMirroredIntoNativeObjects() {
        IComponent label = component("bb::cascades::Label", false,
                property("text", false, simple(SimpleValueKind.STRING, new StringHolder("Hello"))),
                property("visible", false, simple(SimpleValueKind.BOOL, true)));
        IComponent container = component("bb::cascades::Container", false,
                property("controls", true, fake(IArrayValue.class, Map.of("getKind", IValue.Kind.ARRAY,
                        "getValueList", List.of(fake(IComponentValue.class, Map.of("getKind", IValue.Kind.COMPONENT, "getComponent", label)))))));

        // Creating the container also creates the view of the label in its controls array.
        NativeObject view = manager.createView(container, event);

        assertTrue(view instanceof Container);
        NativeObject labelView = manager.modelToView(label);
        // The child's view is owned by the container's view, and its native pointer maps back to
        // its model.
        assertSame(view, labelView.getOwner());
        assertSame(label, manager.getModel(labelView.getNativePtr()));
        assertEquals(List.of(labelView), manager.getAs(IContainerContentExplorer.class).getChildren(container));

        // Removing the model deletes its native object and drops the mapping.
        manager.remove(label);
        assertTrue(labelView.isDeleted());
        assertEquals(null, manager.modelToView(label));
    }

    @Test
    void aRemovedViewNoLongerGivesItsModel() {
        BridgeRegistry<String, String> registry = new BridgeRegistry<>();
        // The bridge pairs the model "label" with the view "label view"; removal is by model.
        registry.put(fake(IBridge.class, Map.of("getModel", "label", "getView", "label view")));
        registry.remove("label");
        assertEquals(null, registry.viewToModel("label view"));
    }

    @Test
    void resetForgetsEveryView() {
        IComponent label = component("bb::cascades::Label", false);
        manager.createView(label, event);
        // reset drops every mapping, not just those of one component.
        manager.reset();
        assertEquals(null, manager.modelToView(label));
    }

    @Test
    void customAndAbstractComponentsGetNoNativeObject() {
        // A custom component gets the shared CustomControl.NULL rather than a native object.
        assertSame(CustomControl.NULL, manager.createView(component("bb::cascades::Label", true), event));
        // Here the custom flag also makes the type abstract, so this covers both cases at once.
        assertSame(CustomControl.NULL, manager.createView(component("bb::cascades::DockLayout", true), event));
        // A non-custom DockLayout, which has no base type, still gets a live native object.
        assertFalse(manager.createView(component("bb::cascades::DockLayout", false), event).isDeleted());
    }

    @Test
    void valuesTheViewCannotTakeAreRefused() {
        // The enum's list holds left only; right lies outside it.
        IEnumValueInfo left = fake(IEnumValueInfo.class, Map.of()), right = fake(IEnumValueInfo.class, Map.of());
        IEnumInfo alignment = fake(IEnumInfo.class, Map.of("getEnumValueInfoList", List.of(left)));
        // a listed enum value is set as its index; one outside the list is refused
        manager.createView(component("bb::cascades::Label", false, property("alignment", false, enumValue(alignment, left))), event);
        assertThrows(BridgeException.class, () -> manager.createView(component("bb::cascades::Label", false,
                property("alignment", false, enumValue(alignment, right))), event));
        // A DATE value has no mapping to the view, so it is refused.
        assertThrows(BridgeException.class, () -> manager.createView(component("bb::cascades::Label", false,
                property("date", false, simple(SimpleValueKind.DATE, "2012-01-01"))), event));
        // A plain atom that is not a component cannot be translated.
        IAtom unknown = fake(IAtom.class, Map.of("isConnectedToModel", true));
        assertThrows(BridgeException.class, () -> manager.createView(unknown, event));
    }

    private static IEnumValue enumValue(IEnumInfo info, IEnumValueInfo value) {
        return fake(IEnumValue.class, Map.of("getKind", IValue.Kind.ENUM, "getEnumInfo", info, "getEnumValue", value));
    }

    private static ISimpleValue simple(SimpleValueKind kind, Object value) {
        return fake(ISimpleValue.class, Map.of("getKind", IValue.Kind.SIMPLE, "getSimpleValueKind", kind, "getValue", value));
    }

    /** A property of the component it is later given to, as [info, value]. */
    private static Object[] property(String name, boolean array, IValue value) {
        // Property id and QML name are the same here.
        return new Object[] { fake(IPropertyInfo.class, Map.of("getPropertyID", name, "getQMLName", name, "isArray", array)), value };
    }

    private IComponent component(String id, boolean custom, Object[]... properties) {
        Map<String, IProperty> byName = new HashMap<>();
        List<IPropertyInfo> infos = new ArrayList<>();
        // A one-element holder lets the property fakes return the component, which is made only
        // after them.
        IComponent[] self = new IComponent[1];
        for (Object[] p : properties) {
            IPropertyInfo info = (IPropertyInfo) p[0];
            infos.add(info);
            // Keyed by property id, the key getPropertyFor is asked with.
            byName.put(info.getPropertyID(), fake(IProperty.class, Map.of("getPropertyInfo", info, "getValue", p[1],
                    "getOwner", (Function<Object[], Object>) a -> self[0])));
        }
        // The shared info of the id supplies derivation; the per-component info made below
        // delegates to it.
        IComponentInfo base = info(id);
        // isAbstract follows the custom flag, so custom components are also abstract types.
        IComponentInfo info = fake(IComponentInfo.class, Map.of("getCPPClassName", id, "getComponentID", id,
                "isAbstract", custom, "getPropertyInfoList", infos,
                "isOrIsDerivedFrom", (Function<Object[], Object>) a -> base.isOrIsDerivedFrom((IComponentInfo) a[0])));
        self[0] = fake(IComponent.class, Map.of("getComponentInfo", info, "isCustomComponent", custom,
                "isConnectedToModel", true, "getModel", model,
                "getPropertyFor", (Function<Object[], Object>) a -> byName.get(a[0])));
        return self[0];
    }

    /** The shared type information of a component id: derived from itself and its bases. */
    private static IComponentInfo info(String id) {
        return INFOS.computeIfAbsent(id, k -> fake(IComponentInfo.class, Map.of("getComponentID", k,
                "isOrIsDerivedFrom", (Function<Object[], Object>) a -> {
                    // Walks up BASE until the empty id that ends each chain, e.g. Label, then
                    // Control, then "". Every id given must be a key of BASE.
                    for (String t = k; !t.isEmpty(); t = BASE.get(t)) {
                        // Comparing by identity works because info() returns one object per id.
                        if (a[0] == info(t)) {
                            return true;
                        }
                    }
                    return false;
                })));
    }

    /** An implementation of a model interface answering from the map; other calls give null, false or 0. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // The interface's own loader makes the proxy implement the same interface class.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            switch (method.getName()) {
            // Identity equality and hash, consistent with each other, so fakes can serve as map
            // keys.
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            // Shows the interface and, where known, the component id in assertion messages.
            case "toString": return type.getSimpleName() + answers.getOrDefault("getComponentID", "");
            }
            Object answer = answers.get(method.getName());
            if (answer instanceof Function) {
                // A Function answer gets the call's arguments. These are null for methods without
                // parameters, and the functions here ignore them.
                return ((Function<Object[], Object>) answer).apply(args);
            }
            if (answer == null && method.getReturnType().isPrimitive()) {
                // A proxy must not return null for a primitive type: boolean gets false and other
                // types a boxed 0.
                return method.getReturnType() == boolean.class ? false : 0;
            }
            return answer;
        });
    }
}
