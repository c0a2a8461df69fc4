/*
 * Serves as the model context for one input file, combining text, syntax, semantic, validator,
 * transaction and listener sub-models and handing every public read, write and update request to
 * the transaction model. A new text snapshot flows through updateTextSyntaxSemantic. There the
 * text model takes the snapshot and the syntax model reparses. The indexer snapshot is then
 * refreshed, model info is rebuilt and the semantic model is updated from the AST, after which
 * semantic analyzes and validation rerun and dirty flags are recorded. Getters for derived state
 * first check read access and log the flag being read. The current indexer and its snapshot are
 * shared state, and the snapshot field is assigned only through setSnapshot, so the change
 * listener always follows it.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexer;
import com.brarovia.tad.tools.qml.core.internal.indexer.IndexerSnapshot;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.IInternalSemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticAnalyzer;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.UpdateModel;
import com.brarovia.tad.tools.qml.core.internal.model.util.ASTInSyncWithSemanticValidator;
import com.brarovia.tad.tools.qml.core.internal.model.util.AtomASTIdentityResolver;
import com.brarovia.tad.tools.qml.core.internal.model.util.AtomAtTextIndexResolver;
import com.brarovia.tad.tools.qml.core.internal.model.util.ModelInfoInSyncWithSemanticValidator;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * QMLModelContext which incorporates all sub model implementations.
 *
 */
public final class MasterModel implements IQMLModelContext {

    /**
     * Dirty flag raised at the end of each updateTextSyntaxSemantic run through markUpToAnyFlag.
     * Most getters of parsed or analysed state log it when they read. Its toString embeds the
     * context's identity, so flags from different contexts can be told apart in logs and error
     * reports.
     */
    private final IFlag anyFlag = new IFlag() {
        public String toString() {
            return MasterModel.this.toString() + ":any";
        }
    };

    /**
     * Raised on every updateTextSyntaxSemantic call, even when nothing changed;
     * ModelChangeTracker.isUpdateChange tests for it.
     */
    private final IFlag updateFlag = new IFlag() {
        public String toString() {
            return MasterModel.this.toString() + ":update";
        }
    };

    /**
     * Raised only when modelInfo is rebuilt, and logged by getModelInfo, so readers of model info
     * are tracked apart from readers of the general state.
     */
    private final IFlag modelInfoFlag = new IFlag() {
        public String toString() {
            return MasterModel.this.toString() + ":modelInfo";
        }
    };

    /**
     * Field initializers run before the constructor body, so this and the other sub-models built
     * with this see controller still unset. semanticModel is the exception and is created after
     * controller is assigned.
     */
    private final TransactionModel transactionModel = new TransactionModel(this);
    private final ListenerModel listenerModel = new ListenerModel();

    private final TextModel textModel = new TextModel(this);
    private final SyntaxModel syntaxModel = new SyntaxModel(this);
    private final SemanticModel semanticModel;
    private final ValidatorModel validatorModel = new ValidatorModel(this);

    /**
     * One listener instance reused for every snapshot; setSnapshot detaches it from the old
     * snapshot and attaches it to the new one.
     */
    private final IndexerSnapshot.ChangeListener snapshotListener = new IndexerSnapshotChangeListener(this);

    final IQMLModelContextController controller;
    /**
     * Replaced on each updateTextSyntaxSemantic call by controller.createIndexer(), and null until
     * the first such call.
     */
    private FileIndexer indexer;
    private IModelInfo modelInfo = null;
    private IInternalSemanticAnalyzes semanticAnalyzes;
    private IndexerSnapshot snapshot = null;
    /**
     * True only while the constructor runs; in that window updateTextSyntaxSemantic takes the
     * indexer's existing snapshot instead of asking it to update one for this context.
     */
    private boolean isInInit = true;

    /**
     * Creates a new instance
     * @param controller framework controller - must be non null
     */
    public MasterModel(IQMLModelContextController controller) {
        // Assigned before anything else in the body because the forced update below reaches the
        // controller through getInputFile and createIndexer.
        this.controller = controller;
        this.semanticModel = new SemanticModel(this);

        // The forced initial update runs while isInInit is still true; the flag is cleared only
        // after it returns, so later updates take the updateSnapshot path.
        this.transactionModel.update(TransactionModel.UpdateLevel.FORCED_UPDATE, false);

        isInInit = false;
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#getModelInfo()
     */
    public IModelInfo getModelInfo() {
        // Returns null until an update has rebuilt the model info.
        assertReadAccessAndLog(this.modelInfoFlag);
        return this.modelInfo;
    }

    /**
     * Dispose of this model context
     */
    public void dispose() {
        // Listeners are disposed first. When an indexer exists, the snapshot listener is detached
        // before the indexer is told this context is gone; with no indexer yet, there is nothing
        // to detach.
        listenerModel.dispose();
        if (indexer != null) {
            setSnapshot(null);
            indexer.modelRemoved(this);
        }
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#isInReadAccess()
     */
    public boolean isInReadAccess() {
        return transactionModel.isInReadAccess();
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#assertReadAccess()
     */
    public void assertReadAccess() {
        transactionModel.assertReadAccess();
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#assertWriteAccess()
     */
    public void assertWriteAccess() {
        transactionModel.assertWriteAccess();
    }

    protected void assertUpdateAccess() {
        transactionModel.assertUpdateAccess();
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#readAccess(java.lang.Runnable)
     */
    public void readAccess(final Runnable runnable) {
        // Wraps the Runnable as a Callable returning null; false asks for plain read access rather
        // than the in-sync variant.
        transactionModel.readAccess(false, new Callable<Void>() {
            public Void call() throws Exception {
                runnable.run();
                return null;
            }
        });
    }

    /**
     * Read access invoking the given callable.
     *
     * @see #readAccess(Runnable)
     * @param callable callback invoked under read access
     * @return result value returned from the callback
     */
    public <V> V readAccess(Callable<V> callable) {
        return transactionModel.readAccess(false, callable);
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#readInSyncAccess(java.lang.Runnable)
     */
    public void readInSyncAccess(final Runnable runnable) {
        // Same wrapping as readAccess, but true requests the in-sync read.
        transactionModel.readAccess(true, new Callable<Void>() {
            public Void call() throws Exception {
                runnable.run();
                return null;
            }
        });
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#readInSyncAccess(java.util.concurrent.Callable)
     */
    public <V> V readInSyncAccess(Callable<V> callable) {
        return transactionModel.readAccess(true, callable);
    }

    /**
     * @return true, if an update invocation should schedule job to create a synchronized block of text, ast and semantic model.
     */
    public boolean shouldScheduleUpdate() {
        return transactionModel.shouldScheduleUpdate();
    }

    /**
     * Causes model operation to update the AST from text and the semantic model from AST
     */
    public void update() {
        // A regular update reparses text and refreshes the semantic model; updateFromIndexer below
        // uses the validation level instead.
        transactionModel.update(TransactionModel.UpdateLevel.REGULAR_UPDATE, false);
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#updateFromIndexer()
     */
    public void updateFromIndexer() {
        transactionModel.update(TransactionModel.UpdateLevel.VALIDATION_UPDATE, false);
    }

    /**
     * Causes model operation to run in the write access and update whole model in the case of success.
     * @param undoDisplayName undo/redo display name
     * @param runnable invoked runnable
     */
    public void writeAccess(String undoDisplayName, final Runnable runnable) {
        // The undo display name is handed to the transaction model together with the wrapped
        // runnable.
        transactionModel.writeAccess(undoDisplayName, new Callable<Void>() {
            public Void call() throws Exception {
                runnable.run();
                return null;
            }
        });
    }

    /**
     * Causes model operation to run in the write access and update whole model in the case of success.
     * @param undoDisplayName undo/redo display name
     * @param callable invoked callable
     */
    public <V> V writeAccess(String undoDisplayName, Callable<V> callable) {
        return transactionModel.writeAccess(undoDisplayName, callable);
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#setListener(com.brarovia.tad.tools.qml.core.model.IModelListener,
     * com.brarovia.tad.tools.qml.core.model.IFlag[])
     */
    public void setListener(IModelListener listener, IFlag... flags) {
        // Varargs are turned into a list. Calling with no flags is the same as removeListener,
        // which sets an empty flag list.
        listenerModel.setListener(listener, Arrays.asList(flags));
    }

    public void setListener(IModelListener listener, Collection<IFlag> flags) {
        listenerModel.setListener(listener, flags);
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#removeListener(com.brarovia.tad.tools.qml.core.model.IModelListener)
     */
    public void removeListener(IModelListener listener) {
        // Removal is expressed as setting the listener's flags to an empty list.
        listenerModel.setListener(listener, Collections.<IFlag>emptyList());
    }

    void fireChanged(ModelChangeTracker tracker) {
        listenerModel.fireChanged(tracker);
    }

    /**
     * Each tracker is bound to this context, so ModelChangeTracker's static helpers can look up
     * this context's flags from the event.
     */
    ModelChangeTracker createTracker() {
        return new ModelChangeTracker(this);
    }

    public Object startFlagLogger() {
        return transactionModel.startFlagLogger();
    }

    public boolean isFlagLoggerStarted() {
        return transactionModel.isFlagLoggerStarted();
    }

    public Set<IFlag> stopFlagLogger(Object flagLoggerIdentity) {
        return transactionModel.stopFlagLogger(flagLoggerIdentity);
    }

    public void addDirty(IFlag flag) {
        transactionModel.addDirty(flag);
    }

    void assertReadAccessAndLog(IFlag flag) {
        transactionModel.assertReadAccessAndLog(flag);
    }

    /**
     * Marks anyFlag dirty; called as the last step of updateTextSyntaxSemantic.
     */
    void markUpToAnyFlag() {
        addDirty(anyFlag);
    }

    public IFlag getAnyFlag() {
        return anyFlag;
    }

    public IFlag getUpdateFlag() {
        return updateFlag;
    }

    public IFlag getTextFlag() {
        return this.textModel.getTextFlag();
    }

    public IFlag getModelInfoFlag() {
        return modelInfoFlag;
    }

    public IFlag getSemanticAnnotationListFlag() {
        return this.validatorModel.getAnnotationListFlag();
    }

    /**
     * @return file being managed by this model context
     */
    public IInputFile getInputFile() {
        return controller.getInputFile();
    }

    /**
     * Returns text for this context
     * @return text for this context
     */
    public String getText() {
        return this.textModel.getText();
    }

    public int getCaretPosition() {
        return this.textModel.getTextCaretOffset();
    }

    public String getActualTextSnapshotText() {
        // Asks the controller to bring its last snapshot up to the actual text and reads that
        // snapshot's text directly, without going through the text model.
        return this.controller.updateLastToActualTextSnapshot().getText();
    }

    /**
     * Runs as one controller operation under the given undo name. Inside it, the controller
     * applies the edits and returns the resulting snapshot, a regular update is run with the true
     * argument, and the snapshot's text is returned. An ExecutionException is wrapped by
     * QMLCorePlugin.error and thrown.
     */
    public String applyEdits(String undoDisplayName, final List<DocumentEdit> edits) {
        try {
            return controller.executeOperation(undoDisplayName, new Callable<String>() {
                public String call() throws Exception {
                    final TextSnapshot lastTextSnapshot = controller.applyEdits(edits);
                    transactionModel.update(TransactionModel.UpdateLevel.REGULAR_UPDATE, true);
                    return lastTextSnapshot.getText();
                }
            });
        } catch (ExecutionException e) {
            throw QMLCorePlugin.error(e);
        }
    }

    /**
     * Returns parser error list
     * @return parser error list
     */
    public List<ASTParserError> getParserErrorList() {
        assertReadAccessAndLog(this.anyFlag);
        return syntaxModel.getParserErrorList();
    }

    /**
     * @return true, if the current text contains an unrecoverable syntactic error
     */
    public boolean hasAnyUnrecoverableError() {
        assertReadAccessAndLog(this.anyFlag);
        return syntaxModel.hasAnyError();
    }

    /**
     * Returns the compilation unit
     * @return compilation unit
     */
    public ASTQML getCompilationUnit() {
        assertReadAccessAndLog(this.anyFlag);
        return syntaxModel.getQML();
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#getASTElementFor(com.brarovia.tad.tools.qml.core.model.IAtom)
     */
    public ASTElement getASTElementFor(IAtom atom) {
        assertReadAccessAndLog(this.anyFlag);
        // Maps the atom to its AST identity first, then looks the element up by that identity in
        // the syntax model.
        return this.syntaxModel.getASTElementForIdentity(AtomASTIdentityResolver.getASTIdentity(atom));
    }

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#getASTElementForIdentity(com.brarovia.tad.tools.qml.parser.IIdentity)
     */
    public ASTElement getASTElementForIdentity(IIdentity id) {
        assertReadAccessAndLog(this.anyFlag);
        return this.syntaxModel.getASTElementForIdentity(id);
    }

    public void formatTextRange(TextRange range) {
        this.syntaxModel.formatTextRange(range);
    }

    public void indentTextRange(IIndentCallBack callbck, TextRange range) {
        this.syntaxModel.indentTextRange(callbck, range);
    }

    public ISemanticAnalyzes getSemanticAnalyzes() {
        assertReadAccessAndLog(this.anyFlag);
        return semanticAnalyzes;
    }

    public List<ISemanticAnnotation> getSemanticAnnotationList() {
        assertReadAccessAndLog(this.anyFlag);
        return this.validatorModel.getAnnotationList();
    }

    public SemanticModel getModel() {
        return this.semanticModel;
    }

    /**
     * Test hook that reparses the text and rebuilds the semantic model from the AST under the
     * transaction model's test update access. The boolean from updateFromAST tells the semantic
     * model whether to mark anyFlag, and the filled tracker is returned to the caller.
     */
    protected ModelChangeTracker internalTestHookUpdateCheck() {
        final ModelChangeTracker tracker = createTracker();
        transactionModel.internalTestHookUpdateAccess(tracker, new Runnable() {
            public void run() {
                syntaxModel.updateFromText();
                final boolean any = UpdateModel.updateFromAST(semanticModel, getCompilationUnit());
                semanticModel.addDirty(any, anyFlag);
            }
        });
        return tracker;
    }

    /**
     * Update text, for this context, after text change
     * @param forceUpdate passed on to the text model update
     * @return true, if something has changed
     */
    boolean updateTextSyntaxSemantic(boolean forceUpdate, TextSnapshot newTextSnapshot) {
        // Caret and indexer are captured before the text model changes, so they can be compared
        // afterwards.
        if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED) {
            QMLCorePlugin.note("Updating text syntax semantics for " + getInputFile().toString());
        }
        final int oldTextCaretOffset = textModel.getTextCaretOffset();
        final FileIndexer oldFileIndexer = indexer;
        final boolean textChanged = textModel.update(newTextSnapshot, forceUpdate);

        boolean modelChanged = false;
        // A fresh indexer is requested on every call. If the controller hands back a different
        // object, the snapshot tied to the previous indexer is detached.
        indexer = (FileIndexer) controller.createIndexer();
        if (oldFileIndexer != indexer) {
            setSnapshot(null);
        }

        // On a text change the text is reparsed and the old snapshot detached. The new snapshot is
        // then taken as-is during construction, or otherwise obtained by asking the indexer to
        // update it for this context.
        if (textChanged) {
            syntaxModel.updateFromText();
            setSnapshot(null);
            if (isInInit) {
                setSnapshot(indexer.getSnapshot());
            } else {
                setSnapshot(indexer.updateSnapshot(this));
            }
            modelChanged = true;
        } else {
            // Without a text change, a snapshot is fetched only when none is held or the held one
            // reports it is no longer actual; a fetch counts as a model change.
            if (snapshot == null || !snapshot.isActual()) {
                setSnapshot(indexer.getSnapshot());
                modelChanged = true;
            }
        }

        final ASTQML qml = syntaxModel.getQML();
        if (modelChanged) {
            // Needs a non-null snapshot from the indexer. Model info is built from the snapshot's
            // global model info, the indexer, the workspace file and the imports of the freshly
            // parsed QML.
            modelInfo = snapshot.getGlobalModelInfo().createModelInfo(indexer, getInputFile().getWorkspaceFile(), qml.getImports());
            addDirty(modelInfoFlag);
        }

        // A text change always sets modelChanged above, so this branch runs whenever the model
        // changed. The semantic model is refreshed from the AST before analyzes and validation,
        // which read it.
        if (modelChanged || textChanged) {
            UpdateModel.updateFromAST(semanticModel, qml);
            updateSementicAnalyzesAndValidation();
        }

        int newCaretOffset = newTextSnapshot.getTextCaretOffset();
        // The selection follows the caret. For example, with unchanged text and the caret moving
        // from 10 to 14, only the selection is recomputed, at index 14.
        if (textChanged || oldTextCaretOffset != newCaretOffset) {
            updateModelSelectionForIndex(newCaretOffset);
        }
        // updateFlag and anyFlag are raised on every call, even when nothing changed.
        addDirty(updateFlag);

        markUpToAnyFlag();

        // Returns true when the text changed or a new snapshot or model info was produced; a
        // caret-only move returns false.
        if (textChanged || modelChanged) {
            return true;
        }
        return false;
    }

    /**
     * Accepts null to just detach. The listener is removed from the old snapshot before the new
     * one is stored, so at most one snapshot holds it.
     */
    private void setSnapshot(IndexerSnapshot newSnapshot) {
        if (snapshot != null) {
            snapshot.removeChangeListener(snapshotListener);
        }
        snapshot = newSnapshot;
        if (snapshot != null) {
            snapshot.addChangeListener(snapshotListener);
        }
    }

    public boolean equalsCurrentTextSnapshot(TextSnapshot newTextSnapshot) {
        return textModel.equalsCurrentTextSnapshot(newTextSnapshot);
    }

    /**
     * Recomputes the semantic analyzes and validates the semantic model.
     */
    void updateSementicAnalyzesAndValidation() {
        updateSemanticAnalyzes();
        validatorModel.validate();
    }

    private void updateModelSelectionForIndex(int index) {
        final IAtom atom = AtomAtTextIndexResolver.resolveAtomAtIndex(this, index);
        final IComponent component = SemanticModelUtils.resolveComponentFor(atom);
        // Replaces the selection under the caret key with the component resolved for the atom at
        // the index.
        semanticModel.setSelectedComponents("!text-caret!", new IComponent[] { component });
    }

    /**
     * Validation to find out if all in-sync data fields are actually in sync...
     */
    void validateInSyncTextASTSemantic() {
        // Checks run from the bottom layer up: text against AST, AST against its identity map, AST
        // against semantic model, and model info against semantic model.
        this.syntaxModel.validateTextInSyncWithAST();
        this.syntaxModel.validateASTInSyncWithIdentityMap();
        ASTInSyncWithSemanticValidator.validate(this);
        ModelInfoInSyncWithSemanticValidator.validate(this);
    }

    void applyEditsInSyncWithTextModel(List<DocumentEdit> edits) {
        // Edits change the text, so analyzes computed from the old text are invalidated at once.
        // getSemanticAnalyzes returns null until updateSemanticAnalyzes runs again.
        textModel.applyEdits(edits);
        disposeSemanticAnalyzes();
    }

    void postProcessAfterUpdateAccess() {
        semanticModel.postProcessAfterWriteAccess();
    }

    void postProcessAfterWriteAccess() {
        // Skipped when no update has created an indexer yet; otherwise the indexer refreshes its
        // snapshot from this context after a write.
        if (indexer != null) {
            indexer.updateSnapshot(this);
        }
    }

    private void disposeSemanticAnalyzes() {
        if (semanticAnalyzes != null) {
            // The old analyzes are invalidated before the reference is dropped, so any holder of
            // them can see they are stale.
            semanticAnalyzes.invalidate();
            semanticAnalyzes = null;
        }
    }

    private void updateSemanticAnalyzes() {
        disposeSemanticAnalyzes();
        final IInputFile file = getInputFile();
        try {
            // Calls getModelInfo and getCompilationUnit, which assert read access, so read access
            // must be held. A workspace file is passed only for resource inputs, and any failure
            // is wrapped by QMLCorePlugin.error and thrown.
            semanticAnalyzes = SemanticAnalyzer.analyze(this.getModelInfo(), getCompilationUnit(),
                    file.isResource() ? file.getWorkspaceFile() : null);
        } catch (Exception e) {
            throw QMLCorePlugin.error(e);
        }
    }

    /**
     * Builds a diagnostic report of the text snapshots, ASTs, tracker flags and semantic model dumps.
     *
     * @param title optional header prepended to the report
     * @param lastTextSnapshot last text snapshot, may be null
     * @param trackerInstance change tracker, may be null
     * @return the report text
     */
    String createErrorReport(String title, TextSnapshot lastTextSnapshot, ModelChangeTracker trackerInstance) {
        final StringBuilder sb = new StringBuilder();
        try {
            sb.append("=================================\n");
            if (title != null) {
                sb.append(title);
            }
            if (lastTextSnapshot != null) {
                sb.append("--- Last Text Snapshot: " + lastTextSnapshot.getTextCaretOffset() + " ---\n");
                sb.append(lastTextSnapshot.getText());
                sb.append("\n--------\n");
            }
            final TextSnapshot currentTextSnapshot = this.textModel.getTextSnapshot();
            if (currentTextSnapshot != null) {
                sb.append("--- Current Text Snapshot: " + currentTextSnapshot.getTextCaretOffset() + " ---\n");
                sb.append(currentTextSnapshot.getText());
                sb.append("\n--------\n");
            }
            sb.append("--- Last Text Snapshot - AST ---\n");
            // With no last snapshot, null is handed to the dummy parse; its AST section is left
            // empty if that yields null.
            final ASTQML lastQML = ASTUtils.dummyQMLParse(lastTextSnapshot != null ? lastTextSnapshot.getText() : null);
            if (lastQML != null) {
                final String lastQMLDump = ASTUtils.toXML(lastQML);
                sb.append(lastQMLDump);
            }
            sb.append("\n--------\n");
            sb.append("--- Current Text - AST ---\n");
            final ASTQML currentQML = this.syntaxModel.getQML();
            if (currentQML != null) {
                final String currentQMLDump = ASTUtils.toXML(currentQML);
                sb.append(currentQMLDump);
            }
            sb.append("\n--------\n");
            sb.append("--- Current Text - Tracker ---");
            if (trackerInstance != null) {
                for (final IFlag flag : trackerInstance.getDirtyFlagSet()) {
                    sb.append(flag).append("\n");
                }
            }
            sb.append("\n--------\n");
            // One semantic dump is written for each Dumper level, in the order the enum declares
            // them.
            for (final Dumper.Level level : Dumper.Level.values()) {
                sb.append("--- Current Text - Semantic - " + level.name() + " ---");
                final String semanticDump = Dumper.toString(this.semanticModel, level);
                sb.append(semanticDump);
                sb.append("\n--------\n");
            }
        } catch (Exception e) {
            // Any failure while building the report discards the partial text and returns this
            // fixed message instead.
            return "\n--- unable to create complete report ---\n";
        }
        return sb.toString();
    }

    public String toString() {
        // Uses the identity hash, so two contexts print differently even when everything else
        // about them is equal.
        return "[ModelContext:@" + TypeUtil.identityHexHashCode(this) + "]";
    }

    /**
     * @return framework controller
     */
    public IQMLModelContextController getController() {
        return controller;
    }

    /**
     * Framework controller creates new indexer
     *
     * @return new indexer
     */
    public IFileIndexer createIndexer() {
        return this.controller.createIndexer();
    }

    /**
     * Appends the annotations stored by the indexer snapshot for this file to the collector.
     *
     * @param collector the collector
     */
    void appendIndexerAnnotations(ISemanticAnnotation.Collector collector) {
        final IFile file = getInputFile().getWorkspaceFile();
        if (snapshot != null && file != null) {
            // The snapshot's annotations are keyed by workspace file; the raw cast treats the
            // entry as a list of annotations. Without a snapshot, a workspace file or an entry,
            // nothing is added.
            final List<ISemanticAnnotation> annotations = (List) snapshot.getAnnotations().get(file);
            if (annotations != null) {
                for (final ISemanticAnnotation ann : annotations) {
                    collector.add(ann);
                }
            }
        }
    }

    public void implTestHookAppendIndexerAnnotations(ISemanticAnnotation.Collector collector) {
        appendIndexerAnnotations(collector);
    }

}
