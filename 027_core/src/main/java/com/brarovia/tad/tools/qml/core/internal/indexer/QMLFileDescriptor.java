/*
 * Keeps an index-side summary of one QML file: the component ID, asset URI and QML name taken from
 * the file's location, plus the imports, typed properties, signals and functions declared on the
 * root object, and that root object's ID stored as the super component. The constructor builds the
 * summary from a parsed AST. update later compares a reparsed AST against it: it refreshes
 * matching descriptors in place, adds new ones and removes those no longer present through a
 * touch-and-sweep pass, calling setUpdateIsNeeded on the passed UpdateStatus for each relevant
 * change. A hash of the source text lets update return at once when the text is unchanged. The
 * nested descriptor classes define equality by name plus the details they compare, and
 * createComponentInfo turns the summary into a QMLComponentInfo.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.DisplayDesc;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLElementLink;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTParameter;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;

final class QMLFileDescriptor {

    /**
     * Base class for QML component elements descriptors.
     */
    protected static abstract class Descriptor {

        /**
         * Simple name of the element, reassigned by the subclasses' update methods when the AST
         * name changes; for imports it holds the import path string.
         */
        protected String name;
        /**
         * Start character index of the name in the source, set by the property, signal and
         * function subclasses; with the name length it forms the span returned by getLink.
         */
        protected int offset;
        /**
         * Set by touch during an update pass and cleared when read by hasBeenTouched, so each pass
         * starts with no marks.
         */
        private boolean isTouched;
        private IFile file;
        private IDisplayDesc displayDesc;

        /**
         * A null name is rejected with IllegalArgumentException, so getName and name-based lookups
         * never see null; the file and display description may be null, and collectImports passes
         * a null description.
         */
        public Descriptor(IFile file, String name, IDisplayDesc displayDesc) {
            this.isTouched = false;
            if (name == null) {
                throw new IllegalArgumentException();
            }
            this.file = file;
            this.name = name;
            this.displayDesc = displayDesc;
        }

        /**
         * Matches any Descriptor subclass with the same name; the subclasses narrow this by first
         * checking their own type and then comparing their extra fields.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Descriptor && areEqual(name, ((Descriptor)obj).name)) {
                // equal if has the same name
                return true;
            }
            return false;
        }

        final String getName() {
            return name;
        }

        /**
         * Called by QMLFileDescriptor.update for each descriptor that is matched or created in the
         * current pass.
         */
        protected final void touch() {
            isTouched = true;
        }

        /**
         * Read-and-clear: it returns whether touch was called since the last call and resets the
         * flag. dropUntouched relies on this, so a descriptor kept in one update must be touched
         * again to survive the next.
         */
        protected final boolean hasBeenTouched() {
            boolean wasTouched = isTouched;
            isTouched = false;
            return wasTouched;
        }

        /**
         * Builds a new link on each call from the current file, offset and name length, so after
         * update it reflects the new position; for example, name width at offset 120 gives a link
         * of length 5 starting at 120.
         */
        IAtomInfo.ILink getLink() {
            return new QMLElementLink(file, offset, name.length());
        }

        IDisplayDesc getDisplayDesc() {
            return displayDesc;
        }

        /**
         * Replaces the display description only when the resolved block comment differs from the
         * stored long description; the new description keeps the current name and has an empty
         * short description. It reads the stored description, so it needs one that is non-null, as
         * the property, signal and function descriptors built here always have.
         */
        void updateComment(ASTQMLMember member, IndexedFile.UpdateStatus status) {
            String comment = ASTUtils.getResolvedBlockCommentForElement(member);
            if (!displayDesc.getLongDesc().equals(comment)) {
                // update comment, it will be a part of passed UpdateStatus
                displayDesc = new DisplayDesc(getName(), "", comment);
                status.setUpdateIsNeeded();
            }
        }
    }

    /**
     * Descriptor class for Imports.
     */
    static final class ImportDescriptor extends Descriptor {

        private ImportResolver.IImportDesc importDesc;

        /**
         * The import path string becomes the name, or an empty string if the AST has none, while
         * the resolved import description is what equality and update compare.
         */
        ImportDescriptor(IFile file, ASTQMLImport astImport, IDisplayDesc displayDesc) {
            super(file, toImportPathString(astImport), displayDesc);
            this.importDesc = ImportResolver.fromASTQMLImport(astImport);
        }

        /**
         * Requires both the same name and an equal resolved import description.
         */
        @Override
        public boolean equals(Object obj) {
            // equality is only affected by the actual import path
            if (obj instanceof ImportDescriptor && super.equals(obj)) {
                ImportDescriptor id = (ImportDescriptor)obj;
                if (areEqual(importDesc, id.importDesc)) {
                    return true;
                }
            }
            return false;
        }

        ImportResolver.IImportDesc getImportDesc() {
            return importDesc;
        }

        /**
         * Compares the newly resolved import description with the stored one; if they differ, both
         * the description and the name are replaced and the update is flagged. Comments and
         * offsets of imports are not tracked.
         */
        void update(ASTQMLImport astImport, IndexedFile.UpdateStatus status) {
            ImportResolver.IImportDesc importDesc = ImportResolver.fromASTQMLImport(astImport);
            if (!this.importDesc.equals(importDesc)) {
                // only actual import path update is relevant for the dependency graph
                this.importDesc = importDesc;
                this.name = toImportPathString(astImport);
                status.setUpdateIsNeeded();
            }
        }

        /**
         * Maps a null path to an empty string, so the base constructor, which rejects null names,
         * accepts imports whose path could not be read.
         */
        private static String toImportPathString(ASTQMLImport astImport) {
            String strImport = astImport.getPathAsString();
            if (strImport != null) {
                return strImport;
            }
            return "";
        }
    }

    /**
     * Descriptor class for declared properties.
     */
    static final class PropertyDescriptor extends Descriptor {

        /**
         * Mirrors the property's default modifier; type below holds the normalized declared type,
         * and value holds the source text of the initializer or null.
         */
        private boolean isDefault;
        private String type;
        private String value;

        /**
         * The type is normalized so that an alias property is stored as variant; value is the raw
         * text of the initializer expression and stays null if there is none. The offset is taken
         * from the property name node, so that node must be present.
         */
        PropertyDescriptor(IFile file, ASTQMLProperty prop, IDisplayDesc displayDesc) {
            super(file, getPropertyName(prop), displayDesc);
            this.type = null;
            ASTName typeName;
            if ((typeName = prop.getPropertyType()) != null) {
                this.type = normalizeType(typeName.getID());
            }

            ASTExpression  expValue;
            if ((expValue = prop.getPropertyValue()) != null) {
                this.value = ASTElement.getText(expValue);
            } else {
                this.value = null;
            }

            this.isDefault = prop.isDefault();
            this.offset = prop.getPropertyName().getStartCharIndex();
        }

        @Override
        public boolean equals(Object obj) {
            // equality is affected by the property name, type, value and default flag
            if (obj instanceof PropertyDescriptor && super.equals(obj)) {
                PropertyDescriptor pd = (PropertyDescriptor)obj;
                if (isDefault == pd.isDefault && areEqual(type, pd.type) && areEqual(value, pd.value)) {
                    return true;
                }
            }
            return false;
        }

        boolean isDefault() {
            return isDefault;
        }

        String getType() {
            return type;
        }

        String getValue() {
            return value;
        }

        /**
         * Only alias is rewritten, to variant; any other string, including null, passes through
         * unchanged.
         */
        String normalizeType(String newType) {
            if ("alias".equals(newType)) {
                return "variant";
            }
            return newType;
        }

        /**
         * Flags an update when the comment, name, default modifier or normalized type differ, and
         * always refreshes the offset. The stored initializer value is not read again here.
         */
        void update(ASTQMLProperty prop, IndexedFile.UpdateStatus status) {
            updateComment(prop, status);
            String newName = getPropertyName(prop);
            if (!areEqual(this.name, newName)) {
                status.setUpdateIsNeeded();
                this.name = newName;
            }
            // affect status only with changes relevant for dependencies
            boolean newIsDefault = prop.isDefault();
            if (this.isDefault != newIsDefault) {
             // default modifier changed, update the underlying assets and corresp. dep. graph
                status.setUpdateIsNeeded();
                this.isDefault = newIsDefault;
            }

            // update type declaration for the property
            ASTName typeName = prop.getPropertyType();
            // A missing type yields null, which differs from any stored type, so the update is
            // flagged while the descriptor itself is kept.
            String newType = normalizeType(typeName != null ? typeName.getID() : null);

            // properties of the same name but different types are a dependency graph update subject
            // but false type may be just a transient issue (error in the code), so even if the type
            // does not match, keep it in our descriptor list
            if (!areEqual(this.type, newType)) {
             // property type changed
                status.setUpdateIsNeeded();
                this.type = newType;
            }

            this.offset = prop.getPropertyName().getStartCharIndex();
        }

        /**
         * Name of the implicit change-notification signal; for example, width gives widthChanged.
         */
        String getSignalName() {
            return name + "Changed";
        }
    }

    /**
     * Descriptor class for declared signals.
     */
    static final class SignalDescriptor extends Descriptor {

        /**
         * Names of the declared parameters in order; parameters without a name are skipped, so
         * this list can be shorter than the AST parameter list.
         */
        final List<String> parameterNames;

        /**
         * Starts from an empty list when the signal has no parameter list, so parameterNames is
         * never null.
         */
        SignalDescriptor(IFile file, ASTQMLSignal signal, IDisplayDesc displayDesc) {
            super(file, getSignalName(signal), displayDesc);
            ASTList<ASTParameter> params;
            if ((params = signal.getParameters()) != null) {
                this.parameterNames = new ArrayList<>(params.size());
                fillParameterNames(params);
            } else {
                this.parameterNames = new ArrayList<>(0);
            }
            this.offset = signal.getName().getStartCharIndex();
        }

        @Override
        public boolean equals(Object obj) {
            // equality is affected by the signal name and parameters (both names and order)
            if (obj instanceof SignalDescriptor && super.equals(obj)) {
                SignalDescriptor sd = (SignalDescriptor)obj;
                if (areEqual(parameterNames, sd.parameterNames)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Refreshes the offset and comment first, then the name, then the parameter names.
         * Example: with stored [x, y] and new (x, z), the sizes match and the loop finds z
         * differing at index 1, so it refills the list to [x, z] and flags the update. A new list
         * of three parameters takes the size-mismatch branch instead.
         */
        void update(ASTQMLSignal signal, IndexedFile.UpdateStatus status) {
            updateComment(signal, status);
            this.offset = signal.getName().getStartCharIndex();
            String newName = getSignalName(signal);
            if (!areEqual(this.name, newName)) {
                status.setUpdateIsNeeded();
                this.name = newName;
            }

            // evaluate if signal's parameters have been changed
            ASTList<ASTParameter> params = signal.getParameters();
            int len;
            if (params != null) {
                if ((len = parameterNames.size()) == params.size()) {
                    // sizes are OK, check for changes
                    for (int i = 0; i < len; ++i) {
                        ASTParameter param = params.get(i);
                        if (param != null) {
                            ASTName astName;
                            // Entries whose parameter has no name node are not compared.
                            if ((astName = param.getParamName()) != null &&
                                !parameterNames.get(i).equals(astName.getID())) {
                                // mismatch -> reset list of parameter names
                                status.setUpdateIsNeeded();
                                fillParameterNames(params);
                                // Returning here is safe; the offset was refreshed above.
                                return;
                            }
                        }
                    }
                    // If the sizes matched, nothing else needs refreshing.
                    return;
                } else {
                    // new size -> reset list of parameter names
                    status.setUpdateIsNeeded();
                    fillParameterNames(params);
                }
            } else if (!parameterNames.isEmpty()) {
                status.setUpdateIsNeeded();
                parameterNames.clear();
            }
            // Reached only on the size-mismatch and no-parameter paths; the offset was already set
            // at the top, so this assigns the same value again.
            this.offset = signal.getName().getStartCharIndex();
        }

        List<String> getParameterNames() {
            return parameterNames;
        }

        /**
         * Clears the list and refills it in AST order, skipping null parameters and parameters
         * with no name node.
         */
        private void fillParameterNames(ASTList<ASTParameter> params) {
            parameterNames.clear();
            for (ASTParameter param : params) {
                ASTName paramName;
                if (param != null && (paramName = param.getParamName()) != null) {
                    parameterNames.add(paramName.getID());
                }
            }
        }
    }

    /**
     * Descriptor class for declared functions.
     */
    static final class FunctionDescriptor extends Descriptor {

        private final List<String> parameterNames;

        /**
         * As with signals, a missing parameter list gives an empty list, and the offset comes from
         * the function name node.
         */
        FunctionDescriptor(IFile file, ASTQMLFunction fce, IDisplayDesc displayDesc) {
            super(file, getFunctionName(fce), displayDesc);
            ASTList<ASTSimpleName> params;
            if ((params = fce.getParameterList()) != null) {
                this.parameterNames = new ArrayList<>(params.size());
                fillParameterNames(params);
            } else {
                this.parameterNames = new ArrayList<>(0);
            }
            this.offset = fce.getName().getStartCharIndex();
        }

        @Override
        public boolean equals(Object obj) {
            // equality is affected by the function name and parameters (both names and order)
            if (obj instanceof FunctionDescriptor && super.equals(obj)) {
                FunctionDescriptor fd = (FunctionDescriptor)obj;
                if (areEqual(parameterNames, fd.parameterNames)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same flow as SignalDescriptor.update, but the parameters are plain names, so only null
         * entries are passed over during comparison.
         */
        public void update(ASTQMLFunction fce, IndexedFile.UpdateStatus status) {
            updateComment(fce, status);
            this.offset = fce.getName().getStartCharIndex();
            String newName = getFunctionName(fce);
            if (!areEqual(this.name, newName)) {
                status.setUpdateIsNeeded();
                this.name = newName;
            }
            // evaluate if function's parameters list has been changed
            ASTList<ASTSimpleName> params = fce.getParameterList();
            int len;
            if (params != null) {
                if ((len = parameterNames.size()) == params.size()) {
                    // sizes are OK, check for changes
                    for (int i = 0; i < len; ++i) {
                        ASTName astName = params.get(i);
                        if (astName != null && !parameterNames.get(i).equals(astName.getID())) {
                            // mismatch -> reset list of parameter names
                            status.setUpdateIsNeeded();
                            fillParameterNames(params);
                            return;
                        }
                    }
                    // As with signals, the sizes-equal path has nothing else to refresh.
                    return;
                } else {
                    // new size -> reset list of parameter names
                    status.setUpdateIsNeeded();
                    fillParameterNames(params);
                }
            } else if (!parameterNames.isEmpty()) {
                status.setUpdateIsNeeded();
                parameterNames.clear();
            }
            this.offset = fce.getName().getStartCharIndex();
        }

        List<String> getParameterNames() {
            return parameterNames;
        }

        /**
         * Only null entries are skipped; the ID of each remaining name is added in AST order.
         */
        private void fillParameterNames(ASTList<ASTSimpleName> params) {
            this.parameterNames.clear();
            for (ASTSimpleName param : params) {
                if (param != null) {
                    this.parameterNames.add(param.getID());
                }
            }
        }
    }

    // File indexer that hosts this descriptor.
    protected final FileIndexer indexer;
    // QML component ID.
    protected String componentID;
    // Location of the underlying assets that provide content for this component.
    protected URI assetURI;
    // Name of the QML component (i.e.: "MyComponent" in "MyComponent.qml").
    protected String qmlName;
    // The remaining fields are recollected from the top object declared in the QML component.
    // Imports
    protected List<ImportDescriptor> imports;
    // Properties
    protected List<PropertyDescriptor> properties;
    // Signals
    protected List<SignalDescriptor> signals;
    // Functions
    protected List<FunctionDescriptor> functions;
    // Name of the super component of the top object.
    protected String superComponent;
    /**
     * Two slots filled by qml.getCoordinates from the root object ID's start offset; both start at
     * -1, and the array object is never replaced, only its contents.
     */
    protected final int[] superComponentNameCoords;
    /**
     * Start index of the root object ID, -1 until one has been seen.
     */
    protected int superComponentNameOffset;
    // Underlying file and hash of its text
    protected IFile file;
    /**
     * hashCode of the last processed text, or 0 for null text; update compares against it to skip
     * unchanged text, so two texts with equal hashes count as unchanged.
     */
    protected int textHash;
    // Optional root component comment
    protected String rootComment;

    /**
     * Order matters: indexer is assigned before updateLocation, which asks it for the asset
     * resolver, and updateLocation sets file before collectImports and the member loop hand that
     * file to each descriptor. Only root members whose name resolves are recorded, and properties
     * only when they also declare a type.
     */
    QMLFileDescriptor(FileIndexer indexer, IFile newFile, ASTQML qml, String text, IndexedFile.UpdateStatus status) {
        this.indexer = indexer;
        this.componentID = "";
        this.qmlName = "";
        // -1 marks that no root object ID has been located yet.
        this.superComponentNameCoords = new int[]{-1, -1};
        this.superComponentNameOffset = -1;

        this.textHash = getTextHash(text);
        this.updateLocation(newFile, status);
        // requires read access to the AST context
        qml.getContext().assertReadAccess();
        // Imports are collected before the root object is examined, and they are kept even when
        // there is no root object.
        imports = collectImports(qml.getImports());
        properties = new ArrayList<>();
        signals = new ArrayList<>();
        functions = new ArrayList<>();
        ASTQMLObject rootObj = qml.getRootObject();
        rootComment = ASTUtils.getResolvedBlockCommentForElement(rootObj);
        if (rootObj != null) {
            ASTName name = rootObj.getObjectID();
            if (name != null) {
                superComponent = name.getID();
                // The assignment stores the ID's start index in the field and passes the same
                // value to getCoordinates, which fills superComponentNameCoords.
                qml.getCoordinates(superComponentNameOffset = name.getStartCharIndex(), superComponentNameCoords);
            }
            for (ASTQMLMember m : rootObj.getMembers()) {
                switch (m.getType()) {
                    case QMLParser.QML_FUNCTION: // function
                        ASTQMLFunction fce = (ASTQMLFunction)m;
                        if (getFunctionName(fce) != null) {
                            functions.add(new FunctionDescriptor(newFile, fce, new DisplayDesc(getFunctionName(fce), "", ASTUtils.getResolvedBlockCommentForElement(fce))));
                        }
                        break;
                    case QMLParser.QML_PROPERTY: // property
                        ASTQMLProperty prop = (ASTQMLProperty)m;
                        // properties without a type are not considered component properties
                        if (getPropertyName(prop) != null && prop.getPropertyType() != null) {
                            // The display description starts with the name, an empty short
                            // description and the resolved block comment; updateComment later
                            // compares against its long description.
                            PropertyDescriptor pd = new PropertyDescriptor(newFile, prop, new DisplayDesc(getPropertyName(prop), "", ASTUtils.getResolvedBlockCommentForElement(prop)));
                            properties.add(pd);
                        }
                        break;
                    case QMLParser.QML_SIGNAL: // signal
                        ASTQMLSignal signal = (ASTQMLSignal)m;
                        if (getSignalName(signal) != null) {
                            signals.add(new SignalDescriptor(newFile, signal, new DisplayDesc(getSignalName(signal), "", ASTUtils.getResolvedBlockCommentForElement(signal))));
                        }
                        break;
                    default:
                        // other member kinds are ignored
                        break;
                }
            }
        }
        // Nothing is flagged when no root object ID was found, because that descriptor counts as
        // empty under isEmpty.
        if (!isEmpty()) {
            status.setUpdateIsNeeded();
        }
    }

    // Copy constructor
    public QMLFileDescriptor(QMLFileDescriptor qd) {
        // The lists are new ArrayLists but hold the same descriptor objects, so an in-place update
        // of a descriptor through either copy is seen by both; the coordinate array is copied by
        // value.
        this.indexer = qd.indexer;
        this.componentID = qd.componentID;
        this.assetURI = qd.assetURI;
        this.qmlName = qd.qmlName;
        this.imports = new ArrayList<>(qd.imports);
        this.properties = new ArrayList<>(qd.properties);
        this.signals = new ArrayList<>(qd.signals);
        this.functions = new ArrayList<>(qd.functions);
        this.superComponent = qd.superComponent;
        this.superComponentNameCoords = new int[]{qd.superComponentNameCoords[0], qd.superComponentNameCoords[1]};
        this.superComponentNameOffset = qd.superComponentNameOffset;
        this.file = qd.file;
        this.textHash = qd.textHash;
        this.rootComment = qd.rootComment;
    }

    /**
     * Derives the component ID from the file and the QML name from the resolved asset URI. If the
     * resolver throws, the exception is logged as a warning and the URI stays null. A null URI
     * returns early, leaving componentID and qmlName unchanged and the status unflagged. The QML
     * name is only replaced together with the component ID, when the ID changes.
     */
    public void updateLocation(IFile newFile, IndexedFile.UpdateStatus status) {
        String newComponentID = ComponentID.toComponentID(newFile);
        String newQMLName = "";
        this.file = newFile;
        if (newFile != null) {
            // asset URI stays null if it cannot be resolved
            this.assetURI = null;
            try {
                this.assetURI = this.indexer.getAssetResolver().getAssetURI(newFile);
            } catch (Exception e) {
                QMLCorePlugin.warning(e);
            }

            if (this.assetURI == null) {
                // update status not set -> no update needed
                return;
            }
            // Example: a scheme-specific part of /ui/controls/Button.qml gives the text after the
            // last slash minus the four-character .qml suffix, which is Button. Without any slash
            // the name stays empty; a path with a slash but another suffix raises the error built
            // by QMLCorePlugin.
            String ssp = this.assetURI.getSchemeSpecificPart();
            int i;
            if (ssp != null && (i = ssp.lastIndexOf('/')) != -1) {
                if (ssp.endsWith(".qml")) {
                    newQMLName = ssp.substring(i + 1, ssp.length() - 4);
                } else {
                    throw QMLCorePlugin.error("The QML component asset URI does not end with .qml: " + ssp);
                }
            }
        } else {
            // A null file clears the URI; the component ID from toComponentID is still compared
            // below.
            this.assetURI = null;
        }
        if (!newComponentID.equals(componentID)) {
            this.componentID = newComponentID;
            this.qmlName = newQMLName;
            status.setUpdateIsNeeded();
        }
    }

    /**
     * Compares against text.hashCode directly, so it needs non-null text, unlike getTextHash,
     * which maps null to 0.
     */
    public boolean isSameText(String text) {
        return this.textHash == text.hashCode();
    }

    private static int getTextHash(String text) {
        return text != null ? text.hashCode() : 0;
    }

    /**
     * Works as a diff. Properties, signals and functions are looked up by name: matches are
     * updated in place and touched, new ones are appended and flagged, and dropUntouched then
     * removes any not seen in this pass. With a null root object nothing is touched, so all three
     * lists are emptied and the super component becomes null, while imports, asset URI and
     * component ID are kept.
     */
    public void update(ASTQML qml, String text, IndexedFile.UpdateStatus status) {
        int newTextHash = getTextHash(text);
        // An equal hash is treated as the same text: nothing is reported, not even setIsChanged.
        if (this.textHash == newTextHash) {
            return;
        }
        this.textHash = newTextHash;
        String newSuperComponent = null;
        ASTQMLObject rootObj = qml.getRootObject();
        // In contrast to the parsing routine which assumes no starting information,
        // here we should handle a case of "transient" code which after correction may
        // return back to the valid state, so we should be quite liberal when updating
        // the existing descriptor info if errors occur.
        // Thus, only the case when the rootObj is null is treated as fatal and all descriptors
        // are dropped (assetURI and componentID are kept as this information is orthogonal to the file's content).

        ASTList<ASTQMLImport> newImports = qml.getImports();
        // Reported before any comparison, so every call that gets past the hash check marks the
        // status as changed, even if no descriptor differs.
        status.setIsChanged();
        // Imports
        int importsNum;
        // Equal counts are compared position by position, so reordered imports appear as path
        // changes of the individual ImportDescriptors. A different count, or a null list, rebuilds
        // all imports and flags the update.
        if (newImports != null && (importsNum = newImports.size()) == this.imports.size()) {
            // sizes are OK, so check for changes
            for (int i = 0; i < importsNum; ++i) {
                ImportDescriptor id = this.imports.get(i);
                ASTQMLImport newImport = newImports.get(i);
                id.update(newImport, status);
            }
        } else {
            this.imports = collectImports(newImports);
            status.setUpdateIsNeeded();
        }

        if (rootObj != null) {
            ASTName name = rootObj.getObjectID();
            if (name != null) {
                newSuperComponent = name.getID();
                // The coordinates and offset are refreshed only when the root has an ID; otherwise
                // they keep their previous values while the super component below becomes null.
                qml.getCoordinates(superComponentNameOffset = name.getStartCharIndex(), superComponentNameCoords);
            }

            // compare comments
            String newComment = ASTUtils.getResolvedBlockCommentForElement(rootObj);
            // A changed root comment flags the update just like a declaration change.
            if(!newComment.equals(rootComment)) {
                rootComment = newComment;
                status.setUpdateIsNeeded();
            }

            // compare members
            for (ASTQMLMember m : rootObj.getMembers()) {
                switch (m.getType()) {
                    case QMLParser.QML_PROPERTY: // property
                        ASTQMLProperty prop = (ASTQMLProperty)m;
                        String strName;
                        // Unlike the constructor, an untyped property is still accepted when a
                        // property of that name is already recorded, so a temporarily missing type
                        // keeps the descriptor; an untyped property never seen before is ignored.
                        if ((strName = getPropertyName(prop)) != null && (prop.getPropertyType() != null || this.find(properties, strName) != null)) {
                            PropertyDescriptor pd = this.find(properties, strName);
                            if (pd != null) {
                                pd.update(prop, status);
                            } else {
                                pd = new PropertyDescriptor(this.file, prop, new DisplayDesc(getPropertyName(prop), "", ASTUtils.getResolvedBlockCommentForElement(prop)));
                                properties.add(pd);
                                status.setUpdateIsNeeded();
                            }
                            // Marking it keeps it from being removed by dropUntouched at the end
                            // of this pass.
                            pd.touch();
                        }
                        break;

                    case QMLParser.QML_SIGNAL: // signal
                        ASTQMLSignal signal = (ASTQMLSignal)m;
                        if ((strName = getSignalName(signal)) != null) {
                            // find returns the first descriptor with this name, so if the root
                            // declares two signals with the same name, both update and touch that
                            // one descriptor.
                            SignalDescriptor sd = this.find(signals, strName);
                            if (sd != null) {
                                sd.update(signal, status);
                            } else {
                                sd = new SignalDescriptor(this.file, signal, new DisplayDesc(getSignalName(signal), "", ASTUtils.getResolvedBlockCommentForElement(signal)));
                                signals.add(sd);
                                status.setUpdateIsNeeded();
                            }
                            sd.touch();
                        }
                        break;

                    case QMLParser.QML_FUNCTION: // function
                        ASTQMLFunction fce = (ASTQMLFunction)m;
                        if ((strName = getFunctionName(fce)) != null) {
                            FunctionDescriptor fd = this.find(functions, strName);
                            if (fd != null) {
                                fd.update(fce, status);
                            } else {
                                fd = new FunctionDescriptor(this.file, fce, new DisplayDesc(getFunctionName(fce), "", ASTUtils.getResolvedBlockCommentForElement(fce)));
                                functions.add(fd);
                                status.setUpdateIsNeeded();
                            }
                            fd.touch();
                        }
                        break;

                    default:
                        // other member kinds are ignored
                        break;
                }
            }
        }
        // drop all un-touched entries
        dropUntouched(properties, status);
        dropUntouched(signals, status);
        dropUntouched(functions, status);
        // Because this comparison comes after the sweep, a file whose root lost its ID ends with a
        // null super component, which makes isEmpty true.
        if (!areEqual(this.superComponent, newSuperComponent)) {
            status.setUpdateIsNeeded();
            this.superComponent = newSuperComponent;
        }
    }

    /**
     * Compares the location data, imports, member lists and super component; the text hash, root
     * comment and name coordinates are not compared. The indexer is compared by identity, and the
     * lists are compared element by element in order using the descriptors' equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof QMLFileDescriptor) {
            QMLFileDescriptor qfd = (QMLFileDescriptor)obj;
            // compare only the relevant parts, status is not considered here
            if (this.indexer == qfd.indexer &&
                areEqual(this.componentID, qfd.componentID) && areEqual(this.qmlName, qfd.qmlName) && areEqual(this.assetURI, qfd.assetURI) &&
                areEqual(this.imports, qfd.imports) &&
                areEqual(this.properties, qfd.properties) && areEqual(this.signals, qfd.signals) &&
                areEqual(this.functions, qfd.functions) && areEqual(this.superComponent, qfd.superComponent) &&
                areEqual(this.file, qfd.file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates one ImportDescriptor per AST import using the current file, so file must already be
     * set. A null list yields an immutable empty list, which update replaces rather than modifies.
     */
    private List<ImportDescriptor> collectImports(ASTList<ASTQMLImport> importList) {
        List<ImportDescriptor> newImports;
        if (importList != null) {
            newImports = new ArrayList<>(importList.size());
            for (ASTQMLImport astImport : importList) {
                // only actual import path is used for equality, no need to resolve now
                newImports.add(new ImportDescriptor(this.file, astImport, null));
            }
        } else {
            newImports = Collections.emptyList();
        }
        return newImports;
    }

    /**
     * Walks from the end so that removing index i does not shift any entry still to be visited.
     * Each descriptor that was not touched is removed and flags the update, and each kept one has
     * its mark cleared.
     */
    private void dropUntouched(List<? extends Descriptor> descriptors, IndexedFile.UpdateStatus status) {
        for (int i = descriptors.size() - 1; i >= 0; --i) {
            if (!descriptors.get(i).hasBeenTouched()) {
                status.setUpdateIsNeeded();
                descriptors.remove(i);
            }
        }
    }

    // Empty descriptor has no super component; it is a result of failed parsing
    // of the QML component or can denote uninitialized Descriptor.
    boolean isEmpty() {
        // Only the super component is checked, so a file that has members but no root object ID
        // still counts as empty.
        if (superComponent == null) {
            return true;
        }
        return false;
    }

    /**
     * Requires a non-empty QML name that starts with an upper-case letter and continues with Java
     * identifier characters only. Examples: Button and My_Button pass, while button and My-Button
     * fail, as does the empty name left after an unresolved asset URI.
     */
    boolean isComponent() {
        int size;
        if (qmlName == null || (size = qmlName.length()) <= 0 || !Character.isUpperCase(qmlName.charAt(0))) {
            return false;
        }
        for (int i = 1; i < size; i++) {
            if (!Character.isJavaIdentifierPart(qmlName.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes the live member lists and coordinate array rather than copies.
     */
    QMLComponentInfo createComponentInfo(AssetResolver ar) {
        return new QMLComponentInfo(ar, this.file, this.componentID, this.assetURI, this.qmlName,
            this.superComponent, this.superComponentNameOffset, this.superComponentNameCoords,
            this.imports, this.properties, this.signals, this.functions, this.rootComment);
    }

    // Intended for debugging purposes: appends an XML-like dump of this descriptor.
    public void dump(StringBuilder sb, StringBuilder prefix) {
        // Writes one cinfo element per descriptor; a null super component prints as an empty
        // attribute, while a null asset URI is printed by String.format as null.
        sb.append(String.format("%s<cinfo id=\"%s\" assetURI=\"%s\" qmlName=\"%s\" super=\"%s\">\n", prefix, this.componentID, this.assetURI, this.qmlName, this.superComponent != null ? this.superComponent : ""));
        for (PropertyDescriptor pInfo : this.properties) {
            sb.append(String.format("%s\t<property name=\"%s\" type=\"%s\"/>\n", prefix, pInfo.name, pInfo.getType()));
        }
        for (SignalDescriptor sInfo : this.signals) {
            // Each signal becomes one element whose params attribute is the comma-joined parameter
            // names, for example params="x,y"; the separator is empty before the first name.
            sb.append(String.format("%s\t<signal name=\"%s\" params=\"", prefix, sInfo.getName()));
            String sep = "";
            for (String param : sInfo.parameterNames) {
                sb.append(sep);
                sep = ",";
                sb.append(param);
            }
            sb.append(String.format("\"/>\n"));
        }
        for (FunctionDescriptor iInfo : this.functions) {
            sb.append(String.format("%s\t<function name=\"%s\" params=\"", prefix, iInfo.getName()));
            String sep = "";
            for (String param : iInfo.parameterNames) {
                sb.append(sep);
                sep = ",";
                sb.append(param);
            }
            sb.append(String.format("\"/>\n"));
        }
        sb.append(prefix).append("</cinfo>\n");
    }

    // Internal methods
    private <T extends Descriptor> T find(List<T> descriptors, String name) {
        for (T desc : descriptors) {
            if (name.equals(desc.getName())) {
                // matching name
                return desc;
            }
        }
        return null;
    }

    /**
     * Gives the literal text null for a missing type, and otherwise the type's own toString.
     */
    static final String toString(IValueType type) {
        if (type != null) {
            return type.toString();
        }
        return "null";
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise the
     * left object's equals decides.
     */
    private static boolean areEqual(Object o1, Object o2) {
        if (o1 != null) {
            return o1.equals(o2);
        } else if (o2 == null) {
            return true;
        } else {
            return false;    // right object is not null but left one is
        }
    }

    /**
     * Returns null when the property, its name node or the node's ID is missing; callers treat
     * null as a member to skip.
     */
    private static String getPropertyName(ASTQMLProperty prop) {
        ASTName name;
        if (prop != null && (name = prop.getPropertyName()) != null) {
            String id = name.getID();
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * Same null handling as getPropertyName, applied to the signal's name node.
     */
    private static String getSignalName(ASTQMLSignal signal) {
        ASTName name;
        if (signal != null && (name = signal.getName()) != null) {
            String id = name.getID();
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * Same null handling as getPropertyName, applied to the function's name node.
     */
    private static String getFunctionName(ASTQMLFunction fce) {
        ASTName name;
        if (fce != null && (name = fce.getName()) != null) {
            String id = name.getID();
            if (id != null) {
                return id;
            }
        }
        return null;
    }
}
