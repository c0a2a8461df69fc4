/*
 * Holds the semantic side of a MasterModel: the root component with its AST identity, and the
 * current selection, which is a list of components, a source ID and a caret offset. Most getters
 * first check read access through the master model and log the flag they depend on: the direct
 * flag for the root and its identity, and the selection flag for selection state. Every mutation
 * requires write access and marks flags dirty on the master model. Root changes go through
 * internalSet. Selection changes go through the cleanup core, which drops foreign or disconnected
 * components and ignores selections that did not change. postProcessAfterWriteAccess runs that
 * filtering again on the current selection.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.IDResolver;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteModelSetRootComponent;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * SemanticModel holds the root component and the current selection. It is a child model of MasterModel.
 */
public final class SemanticModel implements IModel, Dumper.Dumpable {

    public static final String SELECTION_TEXT_CARET = "!text-caret!"; //$NON-NLS-1$

    private final MasterModel masterModel;

    private final IDResolver resolver;

    /**
     * Marked dirty by markUpToAnyFlag just before the master's any flag, so it fires for every
     * semantic change. Its toString adds the model's identity string so log output can be traced
     * to this instance.
     */
    private final IFlag semanticAnyFlag = new IFlag() {

        @Override
        public String toString() {
            return SemanticModel.this.toString() + ":semanticAny"; //$NON-NLS-1$
        }
    };

    /**
     * Logged by the root and AST-identity getters. internalSet marks it dirty when the root
     * component or the AST identity object is replaced.
     */
    private final IFlag directFlag = new IFlag() {

        @Override
        public String toString() {
            return SemanticModel.this.toString() + ":direct"; //$NON-NLS-1$
        }
    };

    /**
     * Logged by the selection getters and marked dirty only when the cleanup core accepts a
     * changed selection.
     */
    private final IFlag selectionFlag = new IFlag() {

        @Override
        public String toString() {
            return SemanticModel.this.toString() + ":selection"; //$NON-NLS-1$
        }
    };

    /**
     * Marked dirty only when internalSet is called with isHierarchi set, whether or not the root
     * itself changed.
     */
    private final IFlag hierarchyFlag = new IFlag() {

        @Override
        public String toString() {
            return SemanticModel.this.toString() + ":hierarchy"; //$NON-NLS-1$
        }
    };

    private final boolean isConnected = true;

    private IIdentity astIdentity;

    private Component rootComponent;

    /**
     * Starts as the shared empty list and is replaced as a whole, never edited in place. It holds
     * only Component instances of this model that were connected when the selection was set.
     */
    private List<Component> selectedComponentList = Collections.emptyList();

    private String selectionSourceID;

    /**
     * Set together with the selection, and only when the selection itself changed.
     */
    private int caretOffset;

    SemanticModel(MasterModel masterModel) {
        this.masterModel = masterModel;
        this.resolver = new IDResolver(this);
    }

    public MasterModel getContext() {
        return this.masterModel;
    }

    public IModelInfo getModelInfo() {
        return this.masterModel.getModelInfo();
    }

    public IModel getModel() {
        return this;
    }

    public IDResolver getIDResolver() {
        return this.resolver;
    }

    public void assertReadAccess() {
        this.masterModel.assertReadAccess();
    }

    public void assertReadAccessAndLog(IFlag flag) {
        this.masterModel.assertReadAccessAndLog(flag);
    }

    public void assertWriteAccess() {
        this.masterModel.assertWriteAccess();
    }

    /**
     * Marks only the given flag. Unlike markUpToAnyFlag it does not propagate to semanticAny or
     * the master's any flag, so internalSet calls markUpToAnyFlag separately.
     */
    public void addDirty(boolean condition, IFlag flag) {
        if (condition) {
            this.masterModel.addDirty(flag);
        }
    }

    public void markUpToAnyFlag() {
        // add semantic first and any later so that is can be assumed that if any is true then semantic have fired.
        this.masterModel.addDirty(this.semanticAnyFlag);
        this.masterModel.markUpToAnyFlag();
    }

    public IFlag getSemanticAnyFlag() {
        return this.semanticAnyFlag;
    }

    public IFlag getDirectFlag() {
        return this.directFlag;
    }

    public IFlag getSelectionFlag() {
        return this.selectionFlag;
    }

    public IFlag getHierarchyFlag() {
        return this.hierarchyFlag;
    }

    public boolean isConnectedToModel() {
        // The value is fixed at true, but the read is still checked and logged against the direct
        // flag like the other root-level getters.
        assertReadAccessAndLog(this.directFlag);
        return this.isConnected;
    }

    public IAtom getOwner() {
        // No access check is made here.
        return null;
    }

    public IIdentity getASTIdentity() {
        assertReadAccessAndLog(this.directFlag);
        return this.astIdentity;
    }

    /**
     * @return The root component of this model.
     */
    public Component getRootComponent() {
        assertReadAccessAndLog(this.directFlag);
        return this.rootComponent;
    }

    /**
     * @return The source used for last selection update or null initially.
     */
    public String getSelectionSourceID() {
        assertReadAccessAndLog(this.selectionFlag);
        return this.selectionSourceID;
    }

    public Component getExactSingleSelectedComponent() {
        assertReadAccessAndLog(this.selectionFlag);
        // Returns null both for an empty selection and for several components; a selection of [a,
        // b] yields null, not a.
        if (this.selectedComponentList.size() == 1) {
            final Component component = this.selectedComponentList.get(0);
            return component;
        }

        return null;
    }

    /**
     * @return This is always the last result of a single selection update. The list may be empty initially.
     */
    public List<Component> getSelectedComponentList() {
        assertReadAccessAndLog(this.selectionFlag);
        // Returns the stored list itself, which is the empty list until the first accepted
        // selection update.
        return this.selectedComponentList;
    }

    public void setSelectedComponents(String selectionSourceID, int caretOffset, IComponent... selectedComponentList) {
        // The varargs overloads wrap the array with Arrays.asList and delegate. A null entry is
        // tolerated and is dropped later by the instanceof filter.
        setSelectedComponents(selectionSourceID, caretOffset, Arrays.asList(selectedComponentList));
    }

    public void setSelectedComponents(String selectionSourceID, IComponent... selectedComponentList) {
        setSelectedComponents(selectionSourceID, Arrays.asList(selectedComponentList));
    }

    /**
     * @param selectionSourceID
     *            Must not be null.
     * @param selectedComponentList
     *            Must not be null and may only contain components that are owned by this model.
     */
    public void setSelectedComponents(final String selectionSourceID, int caretOffset,
            Collection<? extends IComponent> selectedComponentList) {
        // Write access is checked before anything is stored, so selection changes happen only
        // inside a write.
        this.masterModel.assertWriteAccess();
        this.cleanupAndSetSelectedComponentListCore(selectionSourceID, caretOffset, selectedComponentList);
    }

    /**
     * @param selectionSourceID
     *            Must not be null.
     * @param selectedComponentList
     *            Must not be null and may only contain components that are owned by this model.
     */
    public void setSelectedComponents(final String selectionSourceID,
            Collection<? extends IComponent> selectedComponentList) {
        this.masterModel.assertWriteAccess();
        this.cleanupAndSetSelectedComponentListCore(selectionSourceID, selectedComponentList);
    }

    private void cleanupAndSetSelectedComponentListCore(final String selectionSourceID,
            Collection<? extends IComponent> selectedComponentList) {
        // Stays 0 when the selection is empty, its first entry is null, or the master has no AST
        // element for it. If the first component's AST element starts at char 120, the offset
        // becomes 120.
        int caretOffset = 0;
        // Only the first element in the collection's iteration order counts. A fresh iterator is
        // taken twice, so both calls must yield the same first element.
        if (selectedComponentList.iterator().hasNext()) {
            final IComponent firstSelectedComponent = selectedComponentList.iterator().next();
            if (firstSelectedComponent != null) {
                final ASTElement astElement = this.getContext().getASTElementFor(firstSelectedComponent);
                if (astElement != null) {
                    caretOffset = astElement.getStartCharIndex();
                }
            }
        }
        this.cleanupAndSetSelectedComponentListCore(selectionSourceID, caretOffset, selectedComponentList);
    }

    private void cleanupAndSetSelectedComponentListCore(final String selectionSourceID, int caretOffset,
            Collection<? extends IComponent> selectedComponentList) {
        final List<Component> newList = new ArrayList<Component>();
        for (IComponent component : selectedComponentList) {
            // Non-Component implementations, components of another model, disconnected components
            // and null entries are all dropped silently, so the result can be shorter than the
            // input.
            if (component instanceof Component && component.getModel() == this && component.isConnectedToModel()) {
                newList.add((Component) component);
            }
        }

        // Only the source ID and the list contents are compared, not the caret offset. A call that
        // changes just the offset therefore returns here, keeps the old offset and fires no flag.
        if (TypeUtil.equals(this.selectionSourceID, selectionSourceID)
                && TypeUtil.equalsFirstLevelOfLists(this.selectedComponentList, newList)) {
            // No change occured.
            return;
        }

        this.selectionSourceID = selectionSourceID;
        this.selectedComponentList = TypeUtil.immutableList(newList, Component.class);
        this.caretOffset = caretOffset;
        // The selection flag is dirtied before markUpToAnyFlag, so semanticAny and the master's
        // any flag always follow it.
        this.masterModel.addDirty(this.selectionFlag);
        this.markUpToAnyFlag();
    }

    /**
     * Traverse all the children depth first.
     */
    public boolean accept(IModelVisitor visitor) {
        // Returns true if the traversal was aborted, false otherwise. SKIP on the model returns
        // false without visiting the root or calling leave.
        assertReadAccess();

        // visit yourself, any children traversal requested?
        final IModelVisitor.State preVisitState = visitor.visit(this);
        if (preVisitState == IModelVisitor.State.SKIP) {
            return false;
        } else if (preVisitState == IModelVisitor.State.ABORT) {
            return true;
        }

        // visit children or not
        if (this.rootComponent != null) {
            // The root component reports an abort the same way. An abort there returns at once, so
            // leave is never called for the model.
            final boolean aborted = this.rootComponent.accept(visitor);
            if (aborted) {
                return true;
            }
        }

        // leave self
        final IModelVisitor.State postVisitState = visitor.leave(this);
        if (postVisitState == IModelVisitor.State.ABORT) {
            return true;
        }

        return false;
    }

    public <T> T accept(IAtomSelector<T> selector) {
        // The selector receives the model itself; no access check is made here.
        return selector.select(this);
    }

    void postProcessAfterWriteAccess() {
        // Cleanup the selected component list if needed.
        this.cleanupAndSetSelectedComponentListCore(this.selectionSourceID, this.selectedComponentList);
    }

    /**
     * Sets the specified ast node and component and fires only necessary flags.
     * 
     * @param isHierarchi
     *            a hierarchy change occurred.
     * @param astIdentity
     * @param parsedComponent
     * @return True if anything has changed. False if we are setting what we already have.
     */
    public boolean internalSet(boolean isHierarchi, IIdentity astIdentity, Component parsedComponent) {
        this.masterModel.assertWriteAccess();

        // check if anything really changed but still fire the flags as needed.
        boolean hasDirectInfo = this.rootComponent != parsedComponent || this.astIdentity != astIdentity;
        boolean hasAnyInfo = hasDirectInfo || isHierarchi;

        // Both fields are assigned even when nothing changed.
        this.astIdentity = astIdentity;
        this.rootComponent = parsedComponent;

        // With the same root and identity and isHierarchi true, only hierarchyFlag, semanticAny
        // and any are marked, and the method returns true.
        addDirty(hasDirectInfo, this.directFlag);
        addDirty(isHierarchi, this.hierarchyFlag);

        if (hasAnyInfo) {
            markUpToAnyFlag();
        }

        return hasAnyInfo;
    }

    public void removeRootComponent() {
        WriteModelSetRootComponent.performRemove(this);
    }

    public IComponent setRootComponent(IComponentInfo componentInfo) {
        return WriteModelSetRootComponent.performSet(this, componentInfo);
    }

    public IComponent setRootCustomComponent(String customComponentQMLName) {
        return WriteModelSetRootComponent.performSet(this, customComponentQMLName);
    }

    @Override
    public void dump(Dumper dumper) {
        // Prints the root, then the selection source and each selected component on one line with
        // children sorted, then the resolver.
        this.masterModel.assertReadAccess();
        dumper.dump(this.rootComponent);

        dumper.printLine("Selection: " + this.selectionSourceID); //$NON-NLS-1$
        dumper.setSortChildren();
        dumper.indent();
        for (Component component : this.selectedComponentList) {
            component.dumpSingleLine(dumper);
        }
        dumper.unindent();

        dumper.dump(this.resolver);
    }

    @Override
    public String toString() {
        // The same string prefixes every flag's toString, so flags seen in logs can be matched to
        // the model instance.
        return "[Model:@" + TypeUtil.identityHexHashCode(this) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public int getCaretOffset() {
        // Unlike the other selection getters, this one makes no access check and logs no flag.
        return this.caretOffset;
    }

}
