/*
 * Resolves name parts and supplies completion proposals against the members of one component model
 * entry, searching properties first, then signals, then invokables and slots. Both entry points
 * feed one private visit method: given a name and no handler it resolves, and given a handler and
 * no name it adds proposals to that handler. The component info and relevance resolver are fixed
 * at construction, and when the info is null every lookup yields null and nothing is proposed. A
 * property resolves to a group, object-type or property-reference info, and a signal resolves to
 * an emit constant or a handler initialisation depending on whether the name sits inside script.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ISlotInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

final class QMLTypeContext extends ResolutionContext {

    /**
     * Component whose members are searched; it is null when the type name was not found, and then
     * every lookup and proposal is skipped.
     */
    private final IBaseComponentInfo compInfo;
    /**
     * Ranks each proposal; the type-name constructor supplies the default resolver.
     */
    private final QMLCompletionProposal.IRelevanceResolver relevanceResolver;

    QMLTypeContext(final QMLSemantics semantics, final IBaseComponentInfo info,
            final QMLCompletionProposal.IRelevanceResolver relevanceResolver) {
        super(semantics);
        this.compInfo = info;
        this.relevanceResolver = relevanceResolver;
    }

    QMLTypeContext(final QMLSemantics semantics, final String typeName) {
        // Looks the component up by its QML type name; an unknown name leaves compInfo null rather
        // than failing.
        this(semantics, semantics.getModelInfo().getComponentInfoOrNullForQMLName(typeName),
                QMLCompletionProposal.DEFAULT);
    }

    @Override
    public SemanticInfo resolve(final ASTName name, final int partIndex) {
        // A name counts as inside script when it has a JavaScript root. That switches signal
        // matching to function names, and resolution always searches invokables and slots as well.
        return this.visit(name, partIndex, null, null, null, false, ASTElement.getJavascriptRoot(name) != null);
    }

    @Override
    public void addProposals(final ASTAssistHandler handler, final SemanticAnalyzer.Filter filter,
            final String[] parts, final boolean compound, final boolean insideScript) {
        // No name is passed, so visit only adds proposals to the handler and its null result is
        // dropped.
        this.visit(null, 0, handler, filter, parts, compound, insideScript);
    }

    /**
     * Returns false both for an unknown property and for a context without component info.
     */
    final boolean containsProperty(final String propID) {
        if (this.compInfo != null && this.compInfo.getPropertyInfoOrNullFor(propID) != null) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a single name part or, when a handler is given, adds proposals.
     * Resolution is requested with (name, null handler), proposals with (null name, handler).
     * A non-empty parts array restricts proposals to the properties of that group.
     */
    private SemanticInfo visit(final ASTName name, final int index, final ASTAssistHandler handler,
            final SemanticAnalyzer.Filter filter, final String[] parts, final boolean compound,
            final boolean insideScript) {
        if (this.compInfo != null) {
            // Only used in resolution mode. There the name must be non-null, because id is
            // compared below.
            final String id = (name != null ? name.getPart(index) : null);
            String groupPrefix = null;
            // For parts {"font"} the prefix becomes "font.", so a property named "font.bold" is
            // proposed as "bold"; a null or empty parts array means no group restriction.
            if (parts != null && parts.length > 0) {
                groupPrefix = parts[0] + ".";
            }
            // property
            for (final IPropertyInfo pInfo : this.compInfo.getPropertyInfoList()) {
                final String qmlName = pInfo.getQMLName();
                if (handler != null) { // proposals
                    // The read-only flag is passed on to the handler; read-only properties still
                    // qualify in script or as groups.
                    final boolean isRO = pInfo.isWritable() == IPropertyInfo.Writable.NO;
                    // grouped properties (except the group being initialised), anything in script,
                    // or writable properties; all subject to the filter
                    if ((pInfo.isGroupedProperty() && (!pInfo.isGroupedProperty()
                            || !handler.getParentQMLObjectName().equals(qmlName)) || insideScript
                            || !isRO) && (filter == null || filter.accept(null, pInfo))) {
                        if (groupPrefix != null) { // members of the requested group only
                            if (isQualifiedProp(qmlName) && qmlName.startsWith(groupPrefix)) {
                                handler.insertAsProperty(qmlName.substring(groupPrefix.length()),
                                        pInfo.isGroupedProperty(), compound, insideScript,
                                        this.relevanceResolver.getRelevance(this.compInfo, pInfo),
                                        QMLCompletionProposal.getInfoProvider(pInfo),
                                        isRO);
                            }
                        } else {
                            // Without a group prefix, dotted names such as "font.bold" are held
                            // back, so only top-level names are offered.
                            if (!isQualifiedProp(qmlName)) { // plain or group property, but not qualified
                                handler.insertAsProperty(qmlName, pInfo.isGroupedProperty(), compound, insideScript,
                                        this.relevanceResolver.getRelevance(this.compInfo, pInfo),
                                        QMLCompletionProposal.getInfoProvider(pInfo),
                                        isRO);
                            }
                        }
                    }
                } else {
                    // The first property whose QML name equals the part wins; later entries with
                    // the same name are never reached.
                    if (id.equals(qmlName)) {
                        if (pInfo.isGroupedProperty()) {
                            return new QMLGroupPropertySemanticInfo(this.semantics, name, pInfo);
                        }
                        final IValueType vt = pInfo.getValueType();
                        if (vt != null) {
                            IComponentInfo info = null;
                            // A QVariant property is never mapped to a component, so it falls
                            // through to a property reference even when its value type names one.
                            if (!"QVariant".equals(vt.getDeclaredType())) {
                                info = vt.getFirstBaseComponentInfo();
                            }
                            if (info != null) {
                                return new QMLObjectTypeSemanticInfo(this.semantics, name, info, pInfo.isArray());
                            } else {
                                // unknown value type: treat as a property reference
                                return new QMLPropertyReferenceSemanticInfo(this.semantics, name, pInfo);
                            }
                        }
                        // A matching property with no value type ends only the property search;
                        // resolution still tries signals, invokables and slots and may end with
                        // null.
                        break; // no value type
                    }
                }
            }
            // there are no grouped signals, invokables or slots
            if (groupPrefix == null) {
                // signal
                for (final ISignalInfo sInfo : this.compInfo.getSignalInfoList()) {
                    final String qmlName = sInfo.getQMLName();
                    final String qmlFunctioName = sInfo.getQMLFunctionName();
                    if (handler != null) { // proposals
                        if (filter == null || filter.accept(null, sInfo)) {
                            // Signals are offered only at a position the handler reports as a
                            // block or object list, and only when the name has no dot.
                            if (!isQualifiedProp(qmlName) && handler.isInBlockOrObjList()) {
                                handler.insertAsSignal(sInfo.getQMLName(), qmlFunctioName,
                                        sInfo.getQMLFunctionParameterList(), compound, insideScript,
                                        this.relevanceResolver.getRelevance(this.compInfo, sInfo),
                                        QMLCompletionProposal.getInfoProvider(sInfo));
                            }
                        }
                    } else {
                        // In script a signal is matched by its QML function name and annotated as
                        // an emit; outside script its QML name is matched and it becomes a
                        // signal-handler initialisation.
                        if (insideScript) { // signal emitting
                            if (id.equals(qmlFunctioName)) {
                                return new QMLSemantics.Constant(name, SemanticInfo.Kind.SIGNAL_EMIT, sInfo);
                            }
                        } else if (id.equals(qmlName)) {
                            return new QMLSignalInitSemanticInfo(this.semantics, name, sInfo);
                        }
                    }
                }
                // Resolution always searches invokables and slots, but they are proposed only
                // inside script.
                if (handler == null || insideScript) {
                    // invokable
                    for (final IInvokableInfo iInfo : this.compInfo.getInvokableInfoList()) {
                        final String qmlName = iInfo.getQMLName();
                        if (handler != null) { // proposals
                            if (filter == null || filter.accept(null, iInfo)) {
                                // Unlike slots, invokables are proposed even when their name
                                // contains a dot, and their varargs flag is passed on.
                                handler.insertAsFunction(qmlName, iInfo.getQMLFunctionParameterList(),
                                        iInfo.hasVarArgs(), compound, insideScript,
                                        this.relevanceResolver.getRelevance(this.compInfo, iInfo),
                                        QMLCompletionProposal.getInfoProvider(iInfo));
                            }
                        } else if (qmlName.equals(id)) {
                            return new QMLInvokableSemanticInfo(this.semantics, name, iInfo);
                        }
                    }
                    // slot
                    for (final ISlotInfo sInfo : this.compInfo.getSlotInfoList()) {
                        final String qmlName = sInfo.getQMLName();
                        if (handler != null) { // proposals
                            if ((filter == null || filter.accept(null, sInfo)) && !isQualifiedProp(qmlName)) {
                                // Slots go through the same function proposal as invokables, with
                                // varargs fixed to false.
                                handler.insertAsFunction(qmlName, sInfo.getQMLFunctionParameterList(), false, compound,
                                        insideScript, this.relevanceResolver.getRelevance(this.compInfo, sInfo),
                                        QMLCompletionProposal.getInfoProvider(sInfo));
                            }
                        } else if (qmlName.equals(id)) {
                            return new QMLSemantics.Constant(name, SemanticInfo.Kind.SLOT, sInfo);
                        }
                    }
                }
            }
        }
        // Reached when there is no component info or nothing matched, and always in proposal mode.
        return null;
    }

    final IBaseComponentInfo getComponentInfo() {
        return this.compInfo;
    }

    final IPropertyInfo getPropertyInfoOrNull(final String propName) {
        return this.compInfo != null ? this.compInfo.getPropertyInfoOrNullFor(propName) : null;
    }

    final ISignalInfo getSignalInfoOrNull(final String qmlName) {
        // Only handler-shaped names are looked up: "onClicked" is searched as signal "clicked",
        // while other names return null without touching the component.
        if (this.compInfo != null && Utils.canBeSignalHandler(qmlName)) {
            return this.compInfo.getSignalInfoOrNullFor(Utils.getSignalName(qmlName));
        }
        return null;
    }

    /**
     * A dot marks a member of a group, e.g. "font.bold".
     */
    private static final boolean isQualifiedProp(final String propName) {
        if (propName.indexOf('.') != -1) {
            return true;
        }
        return false;
    }
}
