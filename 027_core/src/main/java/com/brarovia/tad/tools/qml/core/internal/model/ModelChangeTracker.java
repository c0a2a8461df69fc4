/*
 * Collects the dirty flags raised during one model change and presents them to listeners as an
 * IModelChangeEvent. The flags are kept in a set, so a flag added twice counts once, and callers
 * get only a read-only view. The static helpers classify any event by which of its context's flags
 * are dirty. The instance methods simply apply those helpers to this tracker.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IModelChangeEvent implementation class.
 *
 */
public final class ModelChangeTracker implements IModelChangeEvent {

    private final IQMLModelContext context;
    private final Set<IFlag> dirtyFlagSet;

    ModelChangeTracker(IQMLModelContext context) {
        this.context = context;
        this.dirtyFlagSet = new HashSet<IFlag>();
    }

    public IQMLModelContext getContext() {
        return context;
    }

    public Set<IFlag> getDirtyFlagSet() {
        return Collections.unmodifiableSet(dirtyFlagSet);
    }

    void addDirty(IFlag dirtyFlag) {
        dirtyFlagSet.add(dirtyFlag);
    }

    public boolean isDirty(IFlag flag) {
        return dirtyFlagSet.contains(flag);
    }

    public boolean isUpdateChange() {
        return ModelChangeTracker.isUpdateChange(this);
    }

    public boolean isSelectionOnly() {
        return ModelChangeTracker.isSelectionOnly(this);
    }

    public boolean isSemanticChange() {
        return ModelChangeTracker.isSemanticChange(this);
    }

    public static boolean isUpdateChange(IModelChangeEvent event) {
        return event.isDirty(event.getContext().getUpdateFlag());
    }

    /**
     * Counts flags first. With three flags, the set must be exactly any, semantic-any and
     * selection; with four, it must be those plus update. For example, {any, update, semanticAny,
     * selection} yields true, while {any, text, semanticAny, selection} yields false because
     * update is absent.
     */
    public static boolean isSelectionOnly(IModelChangeEvent event) {
        final IQMLModelContext context = event.getContext();
        final IModel model = context.getModel();
        switch (event.getDirtyFlagSet().size()) {
            case 3:
                break;
            case 4:
                if (!event.isDirty(context.getUpdateFlag())) {
                    return false;
                }
                break;
            default:
                return false;
        }
        if (event.isDirty(context.getAnyFlag()) && event.isDirty(model.getSemanticAnyFlag()) && event.isDirty(model.getSelectionFlag())) {
            return true;
        }
        return false;
    }

    public static boolean isSemanticChange(IModelChangeEvent event) {
        return event.isDirty(event.getContext().getModel().getSemanticAnyFlag());
    }

    public String toString() {
        return getClass().getName() + "[" + "dirtyFlags=" + dirtyFlagSet + ']';
    }
}
