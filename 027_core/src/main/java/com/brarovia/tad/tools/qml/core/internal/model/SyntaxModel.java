/*
 * Keeps the parsed QML AST, the parser errors and a map from identity to AST element for one
 * MasterModel. updateFromText reparses the master's text, starts a new identity generation,
 * carries identities over from the previous AST, and rebuilds the map. If parsing throws, the
 * result is a single error over the whole text and no AST. The parser calls back through
 * DefaultParserContext, which creates identities, routes access checks to the master model and,
 * when edits are applied, updates the text and keeps the map in step. The validation methods check
 * the text and the map against the AST.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.util.IdentityMapCollector;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.QMLParserUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The syntax model provides access to the parsed AST in addition to information related to the parsing phase.
 */
final class SyntaxModel {
    /**
     * Pairs the generation with a counter that restarts each generation, so ids from different
     * generations stay apart; toString gives for example "3.17".
     */
    private static final class SyntaxIdentity implements IIdentity {

        private final int generationID;
        private final int uniqueIDInGeneration;

        public SyntaxIdentity(int generationID, int uniqueIDInGeneration) {
            this.generationID = generationID;
            this.uniqueIDInGeneration = uniqueIDInGeneration;
        }

        @Override
        public String toString() {
            return this.generationID + "." + this.uniqueIDInGeneration; //$NON-NLS-1$
        }
    }

    /**
     * Updates the syntax model and identity maps.
     */
    private final class DefaultParserContext implements IQMLParserContext {

        /**
         * Set by the parser through setParser and handed back by getParser.
         */
        private QMLParser parser;

        @Override
        public QMLParser getParser() {
            return this.parser;
        }

        @Override
        public void setParser(QMLParser parser) {
            this.parser = parser;
        }

        @Override
        public void assertReadAccess() {
            SyntaxModel.this.masterModel.assertReadAccess();
        }

        @Override
        public void assertWriteAccess() {
            SyntaxModel.this.masterModel.assertWriteAccess();
        }

        @Override
        public void assertUpdateAccess() {
            SyntaxModel.this.masterModel.assertUpdateAccess();
        }

        @Override
        public IIdentity createIdentity() {
            // The counter is pre-incremented, so the first identity of a generation is number 1.
            // After generation 4 starts, identities run 4.1, 4.2, and so on.
            return new SyntaxIdentity(SyntaxModel.this.generationID, (++SyntaxModel.this.lastGenerationObjectID));
        }

        @Override
        public String getDefaultLineDelimiter() {
            return SyntaxModel.this.masterModel.controller.getDefaultLineDelimiter();
        }

        @Override
        public String getText() {
            SyntaxModel.this.masterModel.assertReadAccess();
            return SyntaxModel.this.masterModel.getText();
        }

        @Override
        public void applyEdits(List<DocumentEdit> edits, List<Object> allRemovedIdentityList,
                List<ASTElement> newTopLevelElementList) {
            SyntaxModel.this.masterModel.assertWriteAccess();
            // The text is changed first. Then the identities of removed elements leave the map,
            // and new top-level elements get identities and are added to the map through the
            // collector.
            SyntaxModel.this.masterModel.applyEditsInSyncWithTextModel(edits);
            if (allRemovedIdentityList != null) {
                for (final Object identity : allRemovedIdentityList) {
                    SyntaxModel.this.identityMap.remove(identity);
                }
            }
            if (newTopLevelElementList != null) {
                // The counter restarts at 0 here, so only the generation bump keeps the new
                // identities apart from those handed out before.
                SyntaxModel.this.increaseIdentityGeneration();
                for (final ASTElement newRootElement : newTopLevelElementList) {
                    ASTUtils.createIdentityInDeep(newRootElement);
                    newRootElement.accept(SyntaxModel.this.identityMapCollector);
                }
            }
        }

        @Override
        public void validateTextInSyncWithAST() {
            SyntaxModel.this.validateTextInSyncWithAST();
        }

        @Override
        public void reset() {
        }
    }

    private final MasterModel masterModel;

    private final IQMLParserContext parserContext = new DefaultParserContext();

    /**
     * Maps the identities of the AST elements to the elements.
     */
    private final Map<Object, ASTElement> identityMap;
    /**
     * A visitor bound to identityMap. Letting it accept a tree adds an entry for each visited
     * element.
     */
    private final IdentityMapCollector identityMapCollector;

    /**
     * Replaced by each successful parse, or by a single whole-text error when parsing throws.
     */
    private List<ASTParserError> parserErrorList = Collections.emptyList();

    private ASTQML qml;

    /**
     * Current identity generation. It is increased on every full parse and when new top level elements are added.
     */
    private int generationID = 0;

    /**
     * The last object ID assigned in the current generation.
     */
    private int lastGenerationObjectID = 0;

    SyntaxModel(MasterModel masterModel) {
        this.masterModel = masterModel;
        this.identityMap = new HashMap<Object, ASTElement>();
        this.identityMapCollector = new IdentityMapCollector(this.identityMap);

    }

    /**
     * The parse failures are reflected in the parser error list and the qml AST.
     */
    void updateFromText() {
        this.masterModel.assertUpdateAccess();
        try {
            this.updateCore();
        } catch (Exception e) {
            QMLCorePlugin.warning(e);
            // The error spans the whole text: a 250-char text gives an error from 0 to 250, and a
            // null text gives length 0. The AST is cleared so hasAnyError reports true.
            final String textToParse = this.parserContext.getText();
            this.parserErrorList = Collections.singletonList(new ASTParserError(0,
                    textToParse != null ? textToParse.length() : 0, "Parser Error")); //$NON-NLS-1$
            this.qml = null;
        }
    }

    private void updateCore() {
        final List<ASTParserError> errors = new ArrayList<ASTParserError>();

        // Parsing uses the old generation counter; the bump comes after.
        final ASTQML parsedQML = QMLParserUtil.parse(errors, this.parserContext);

        // New Generation
        this.increaseIdentityGeneration();

        // Must run before the field is replaced, because the old tree is only reachable through
        // this.qml. The old tree is null on the first parse or after a failure.
        QMLParserUtil.resolveIdentity(parsedQML, this.qml);

        this.parserErrorList = errors;
        this.qml = parsedQML;

        // Runs after the assignment, because it walks the tree through the field.
        this.recreateIdentityMap();
    }

    private void recreateIdentityMap() {

        // We don't need the old maps.
        this.identityMap.clear();
        if (this.qml != null) {
            // Without an AST the map stays empty.
            this.qml.accept(this.identityMapCollector);
        }
    }

    private void increaseIdentityGeneration() {
        this.generationID++;

        this.lastGenerationObjectID = 0;
    }

    /**
     * @return an unmodifiable view of the parser errors.
     */
    List<ASTParserError> getParserErrorList() {
        this.masterModel.assertReadAccess();
        // A read-only view of the current list, not a copy.
        return Collections.unmodifiableList(this.parserErrorList);
    }

    /**
     * @return true if there is any error including Syntax Error; unresolved statements.
     */
    public boolean hasAnyError() {
        this.masterModel.assertReadAccess();
        // Checks run in order: parser errors, then a missing AST (counted as an error), then a
        // walk of the tree.
        if (!this.parserErrorList.isEmpty()) {
            return true;
        }

        if (this.qml == null) {
            // We don't know if it has any syntax error.
            return true;
        }

        // A one-element array lets the anonymous visitor report back. ABORT stops the walk at the
        // first ASTError.
        final boolean[] hasError = new boolean[] { false };
        final ASTVisitor errorDetector = new ASTVisitor.Adapter() {

            @Override
            public State visit(ASTError error) {
                hasError[0] = true;
                return State.ABORT;
            }

        };
        this.qml.accept(errorDetector);

        return hasError[0];
    }

    ASTQML getQML() {
        this.masterModel.assertReadAccess();
        return this.qml;
    }

    void formatTextRange(TextRange textRangeToFormat) {
        this.masterModel.assertWriteAccess();
        ASTUtils.format(this.qml, textRangeToFormat);

        // refresh the error list; without an AST the errors of the failed parse are kept.
        if (this.qml != null) {
            this.parserErrorList.clear();
            // After formatting, errors are gathered again from the formatted AST into the stored
            // list.
            QMLParserUtil.collectParsingErrors(this.qml, this.parserErrorList);
        }

        // The text produced by formatting is then checked against the AST.
        this.parserContext.validateTextInSyncWithAST();
    }

    public void indentTextRange(IIndentCallBack callbck, TextRange range) {
        this.masterModel.assertWriteAccess();
        ASTUtils.indent(this.qml, callbck, range);
        this.parserContext.validateTextInSyncWithAST();
    }

    ASTElement getASTElementForIdentity(IIdentity identity) {
        // No access check is made, and an unknown identity gives null.
        return this.identityMap.get(identity);
    }

    void validateTextInSyncWithAST() {
        this.masterModel.assertReadAccess();
        ASTUtils.validateTextInSyncWithAST(this.masterModel.getText(), this.qml);
    }

    void validateASTInSyncWithIdentityMap() {
        // Builds a fresh map from the AST and compares it with the map kept up to date by
        // applyEdits. On a mismatch it throws and shows both maps.
        final Map<Object, ASTElement> tempMap = new HashMap<Object, ASTElement>();
        final IdentityMapCollector tempCollector = new IdentityMapCollector(tempMap);
        if (this.qml != null) {
            this.qml.accept(tempCollector);
        }

        if (!tempMap.equals(this.identityMap)) {
            throw QMLCorePlugin.error("Identity Map is not in sync with AST: Actual: " + this.identityMap + //$NON-NLS-1$
                    ", Expected: " + tempMap); //$NON-NLS-1$
        }
    }

}
