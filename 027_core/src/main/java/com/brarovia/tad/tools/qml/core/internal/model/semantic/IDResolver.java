/*
 * Keeps a two-way index between instance IDs, the components that declare them, and the references
 * that look them up. update() moves a component between per-ID IDEntry buckets whenever its ID or
 * model connection changes. createReference() creates the entry for an ID that no component may
 * declare yet, and removeReference() releases it. An entry is created on demand and dropped once
 * it holds no component and no reference. Reads are logged against resolverFlag or a per-entry
 * referenceFlag through the model, and changes mark those flags dirty in the model context. An ID
 * resolves only when exactly one component declares it.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IIDResolver;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IDResolver implements IIDResolver, Dumper.Dumpable{
    private final SemanticModel model;
    /**
     * Keyed by ID. An entry holds both declaring components and references, so a key can exist
     * while no component declares that ID.
     */
    private final Map<String, IDEntry> referenceIDToIDEntryMap;
    /**
     * Reverse index of the ID each component is currently filed under. update() needs it to find
     * the old entry after the component's ID has already changed.
     */
    private final Map<Component, String> componentToInstanceIDMap;
    /**
     * Flag for the resolver's overall registrations. Whole-map reads log it, and update() marks it
     * dirty.
     */
    private final IFlag resolverFlag = new IFlag() {
        @Override
        public String toString() {
            return (new StringBuilder()).append(IDResolver.this).append(":resolver").toString();
        }

    };

    public IDResolver(SemanticModel model) {
        this.model = model;
        referenceIDToIDEntryMap = new HashMap<String, IDEntry>();
        componentToInstanceIDMap = new HashMap<Component, String>();
    }

    public IFlag getResolverFlag() {
        return resolverFlag;
    }

    /**
     * Builds a fresh map that holds only IDs declared by at least one component, so IDs that are
     * only referenced are left out. An ID declared twice maps to a two-element list.
     */
    public Map<String, List<? extends IComponent>> getDeclaredInstanceIDMap(){
        model.assertReadAccessAndLog(resolverFlag);
        Map<String, List<? extends IComponent>> map = new HashMap<String,List<? extends IComponent>>();

        for(Map.Entry<String, IDEntry> entry : referenceIDToIDEntryMap.entrySet()){
            IDEntry idEntry = entry.getValue();
            if(idEntry.isInstanceIDDeclaredInComponent()){
                map.put(entry.getKey(), idEntry.getComponentListCopy());
            }
        }

        return map;
    }

    /**
     * Returns null for an unknown ID, an ID that is only referenced, or an ID declared by two or
     * more components.
     */
    public IComponent getReferencedComponentForInstanceID(String referenceID) {
        model.assertReadAccessAndLog(resolverFlag);

        IDEntry entry = referenceIDToIDEntryMap.get(referenceID);
        return entry != null ? entry.getExactlyOneComponent() : null;
    }

    /**
     * Collects the IDs whose single declaring component passes isOrIsDerivedFrom for the given
     * list. The order follows HashMap iteration and is unspecified.
     */
    public List<String> getReferenceIDListForExactlyOneComponentDerivedFrom(List<IComponentInfo> baseComponentInfoList) {
        model.assertReadAccessAndLog(resolverFlag);
        List<String> referenceIDList = new ArrayList<String>();

        for (Map.Entry<String, IDEntry> entry : referenceIDToIDEntryMap.entrySet()) {
            IDEntry idEntry = entry.getValue();
            IComponent component = idEntry.getExactlyOneComponent();
            if (component != null && component.getComponentInfo().isOrIsDerivedFrom(baseComponentInfoList)) {
                referenceIDList.add(entry.getKey());
            }
        }

        return referenceIDList;
    }
    /**
     * A disconnected component counts as having no ID, so disconnecting it unregisters it. For
     * example, a change from "a" to "b" removes the component from entry "a", dropping that entry
     * if it is now empty, and adds it to entry "b".
     */
    void update(Component component) {
        String oldInstanceID = componentToInstanceIDMap.get(component);
        String newInstanceID = component.isConnectedToModel() ? component.getInstanceID() : null;
        // If nothing changed, the method returns early so that no flag is marked dirty.
        if (TypeUtil.equals(oldInstanceID, newInstanceID)) {
            return;
        }
        if (oldInstanceID != null) {
            componentToInstanceIDMap.remove(component);
            IDEntry entry = referenceIDToIDEntryMap.get(oldInstanceID);
            // The entry is expected to exist because the two maps are kept in step, and a
            // component stays in its entry until it is removed here.
            entry.remove(component);
            this.removeIfEmpty(entry);
        }
        if (newInstanceID != null) {
            if (componentToInstanceIDMap.containsKey(component)) {
                throw new IllegalStateException("Component is already registered in IDResolver: " + component);
            }
            componentToInstanceIDMap.put(component, newInstanceID);
            IDEntry entry = referenceIDToIDEntryMap.get(newInstanceID);
            // Reuses an entry that a reference may already have created, so existing references
            // see the new declaration.
            if (entry == null) {
                entry = new IDEntry(newInstanceID);
                referenceIDToIDEntryMap.put(newInstanceID, entry);
            }
            entry.add(component);
        }
        // resolverFlag is dirtied only when a registration actually changed. The per-ID flags were
        // already dirtied inside IDEntry.add and IDEntry.remove.
        model.getContext().addDirty(resolverFlag);
        model.markUpToAnyFlag();
    }

    /**
     * A null ID is rejected. The entry is created if missing, which keeps it alive for a later
     * declaration, and the returned Reference is tied to that shared entry.
     */
    Reference createReference(List<IComponentInfo> allowedComponentInfoList, String referenceID) {
        if (referenceID == null) {
            throw new IllegalStateException("Null referenceID");
        }
        IDEntry entry = referenceIDToIDEntryMap.get(referenceID);
        if (entry == null) {
            entry = new IDEntry(referenceID);
            referenceIDToIDEntryMap.put(referenceID, entry);
        }
        Reference ref = new Reference(allowedComponentInfoList, entry);
        entry.add(ref);
        return ref;
    }

    /**
     * Throws if no entry exists for the reference's ID. Afterwards the entry is dropped when it
     * has no components or references left.
     */
    void removeReference(Reference reference) {
        String referenceID = reference.getReferenceID();
        IDEntry idEntry = referenceIDToIDEntryMap.get(referenceID);
        if (idEntry == null) {
            throw new IllegalStateException((new StringBuilder()).append("Cannot find IDEntry for: ").append(referenceID).toString());
        } else {
            idEntry.remove(reference);
            removeIfEmpty(idEntry);
            return;
        }
    }

    private void removeIfEmpty(IDEntry idEntry) {
        if (idEntry.isEmpty()) {
            referenceIDToIDEntryMap.remove(idEntry.getReferenceID());
        }
    }

    public void dump(Dumper dumper) {
        dumper.printLine("Resolver");
        dumper.setSortChildren();
        dumper.indent();
        // The dump call sits in the loop's update clause, so it runs once for each entry.
        for (Iterator<IDEntry> iterator = referenceIDToIDEntryMap.values().iterator(); iterator.hasNext(); dumper.dump(iterator.next()));
        dumper.unindent();
    }

    public String toString() {
        return (new StringBuilder()).append("[Resolver:@").append(TypeUtil.identityHexHashCode(this)).append("#").append(model.toString()).append("]").toString();
    }

    /**
     * One bucket per ID, holding the components that declare it and the references that use it.
     */
    class IDEntry implements Dumper.Dumpable{
        private final String instanceID;
        private final Set<Component> componentSet = new HashSet<Component>();
        private final Set<Reference> referenceSet = new HashSet<Reference>();
        /**
         * Per-ID flag. Adding or removing a component dirties it and reads log it, so only readers
         * of this ID are invalidated.
         */
        private final IFlag referenceFlag = new IFlag() {
            public String toString() {
                return (new StringBuilder()).append("referenceFlag(").append(instanceID).append(")").toString();
            }
        };

        private IDEntry(String instanceID) {
            this.instanceID = instanceID;
        }

        /**
         * Returns the component only when the set holds exactly one. With two components declaring
         * "x" the second hasNext() is true, so the method returns null.
         */
        public IComponent getExactlyOneComponent() {
            model.assertReadAccessAndLog(referenceFlag);
            Iterator<Component> iterator = componentSet.iterator();
            if (iterator.hasNext()) {
                Component component = iterator.next();
                if (!iterator.hasNext()) {
                    return component;
                }
            }
            return null;
        }

        IFlag getReferenceFlag() {
            return referenceFlag;
        }

        String getReferenceID() {
            return instanceID;
        }

        /**
         * The flag is dirtied before the set changes, even if the component was already present.
         */
        private void add(Component component) {
            model.getContext().addDirty(referenceFlag);
            model.markUpToAnyFlag();
            componentSet.add(component);
        }

        private void remove(Component component) {
            model.getContext().addDirty(referenceFlag);
            model.markUpToAnyFlag();
            componentSet.remove(component);
        }

        /**
         * Adding or removing a reference does not dirty referenceFlag, because it does not change
         * resolution.
         */
        private void add(Reference reference) {
            referenceSet.add(reference);
        }

        private void remove(Reference reference) {
            referenceSet.remove(reference);
        }

        /**
         * The entry is kept while either set is non-empty.
         */
        private boolean isEmpty() {
            model.assertReadAccessAndLog(referenceFlag);
            return componentSet.isEmpty() && referenceSet.isEmpty();
        }

        private boolean isInstanceIDDeclaredInComponent() {
            model.assertReadAccessAndLog(referenceFlag);
            return !componentSet.isEmpty();
        }

        public List<Component> getComponentListCopy() {
            model.assertReadAccessAndLog(referenceFlag);
            return new ArrayList<Component>(componentSet);
        }

        public void dump(Dumper dumper) {
            model.assertReadAccess();
            dumper.printLine((new StringBuilder()).append("ENRY:").append(instanceID).append(dumper.identity(this)).toString());
            dumper.setSortChildren();
            dumper.indent();
            Component c;
            // The loop body assigns c and the update clause dumps it, so each component prints one
            // line.
            for (Iterator<Component> iterator = componentSet.iterator(); iterator.hasNext(); c.dumpSingleLine(dumper)) {
                c = iterator.next();
            }
            dumper.dump(referenceSet);
            dumper.unindent();
        }

        public String toString() {
            return (new StringBuilder()).append("[Entry:@").append(TypeUtil.identityHexHashCode(this)).append("#").append(instanceID).append("]").toString();
        }

    }
}
