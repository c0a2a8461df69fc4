/*
 * Produces QML code-completion proposals at a caret offset in a text viewer. It first takes the
 * identifier fragment before the caret. Inside the model context's readInSyncAccess callback it
 * then asks CodeCompletion for raw proposals, using a clue derived from the AST element just
 * before the caret. ASTAssistHandler converts those raw proposals, together with the prefix and
 * offset, into JFace proposals. Context information, auto-activation characters, error messages
 * and validators are not provided, and proposal icons come from a small enum of plugin images.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.codecomp.CodeCompletion;
import com.brarovia.tad.tools.qml.parser.codecomp.CodeCompletion.CompletionClue;
import com.brarovia.tad.tools.qml.parser.codecomp.ICodeCompletionProposal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;

public final class ASTAssistProcessor implements IQMLContentAssistProcessor {

    private static final IContextInformation[] NO_CONTEXTS = new IContextInformation[0];
    private static final String PROCESSOR_NAME = "QML AST";

    /**
     * Icons for the proposal kinds; each constant loads its image through QMLCorePlugin once, when
     * the enum class is initialized.
     */
    protected enum AssistImage {
        CA_OBJECT("icons/ca-object.png"), CA_PROPERTY("icons/ca-property.png"), CA_RO_PROPERTY("icons/ca-ro-property.png"), CA_FUNCTION(
                "icons/ca-function.png"), CA_KEYWORD("icons/ca-keyword.png"), CA_ENUM("icons/ca-enum.png"), CA_VAR("icons/ca-var.png");

        private Image assistImage;

        private AssistImage(String path) {
            this.assistImage = QMLCorePlugin.getImage(path);
        }

        public Image getImage() {
            return assistImage;
        }
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(final ITextViewer viewer, final int offset) {

        final IDocument document = viewer.getDocument();

        // The prefix is read from the document before the model callback runs and is handed to the
        // handler as a fixed string.
        final String prefix = ASTAssistProcessor.lastIdentifierPrefix(document, offset);

        final List<ICodeCompletionProposal> astProposals = new ArrayList<ICodeCompletionProposal>();
        final IQMLModelContext context = QMLEditor.getContextFor(viewer);

        // A one-slot array lets the anonymous Runnable hand its result back, because it can only
        // capture effectively final locals.
        final ICompletionProposal[][] proposals = { null };

        // Without a model context for this viewer, no completion is attempted and an empty array
        // is returned.
        if (context != null) {
            context.readInSyncAccess(new Runnable() {
                @Override
                public void run() {
                    // Raw proposals for this offset are collected into astProposals, steered by
                    // the clue computed from the same compilation unit.
                    CodeCompletion.resolveCodeCompletion(astProposals, context.getCompilationUnit(), offset,
                            ASTAssistProcessor.getCompletionClue(context, offset));
                    ASTAssistHandler handler = new ASTAssistHandler(document, context, offset, prefix);
                    handler.handle(astProposals);

                    proposals[0] = handler.getProposals();
                }
            });
        }

        // If the callback never ran or the handler produced null, callers still get an empty array
        // rather than null.
        return proposals[0] != null ? proposals[0] : new ICompletionProposal[0];
    }

    /**
     * Compute the word fragment preceding the {@code offset}. This is the next prefix fragment the user is completing for
     */
    public static String lastIdentifierPrefix(IDocument document, int offset) {
        int start = offset;

        try {
            // Walks left while the characters are Java identifier parts. Example: with the text
            // width: par and the offset at its end, start stops just after the space and par is
            // returned. A dot or space right before the offset gives an empty string.
            while (start > 0 && Character.isJavaIdentifierPart(document.getChar(start - 1))) {
                start--;
            }

            if (start > 0) {
                if (Character.isJavaIdentifierStart(document.getChar(start - 1))) {
                    start--;
                }
            }

            return document.get(start, offset - start);
        } catch (BadLocationException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        return ASTAssistProcessor.NO_CONTEXTS;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        return null;
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }

    @Override
    public String getName() {
        return ASTAssistProcessor.PROCESSOR_NAME;
    }

    /**
     * Obtains the relevant "clue" for code completion by analyzing the given {@link ASTElement}
     * 
     * @param context
     *            The QML model context
     * @param offset
     *            The start offset of the relevant {@link ASTElement}
     * @return The context "clue" represented by the {@link CompletionClue} type
     */
    public static CompletionClue getCompletionClue(IQMLModelContext context, int offset) {
        // Starts from the nearest element before offset, skipping whitespace.
        ASTElement element = ASTUtils.getElementBeforeIndexIgnoreSpace(context.getCompilationUnit(), offset);
        // If that element is a name that serves as the value of a named value found just before
        // the name, the clue is taken from the enclosing named value instead.
        if (element instanceof ASTName) {
            ASTElement parentElement = ASTUtils.getElementBeforeIndexIgnoreSpace(context.getCompilationUnit(), element.getStartCharIndex());
            if (parentElement instanceof ASTQMLNamedValue && element.equals(((ASTQMLNamedValue) parentElement).getValue())) {
                element = parentElement;
            }
        }

        if (element instanceof ASTQMLNamedValue) {
            // Semantic analysis maps the named value to its model info. A component, or a property
            // whose value type has a non-abstract base component, asks for an object; a signal
            // asks for a block; anything else gives no clue.
            IAtomInfo info = context.getSemanticAnalyzes().getElementSemantics(element).getModelElementInfo();
            if ((info instanceof IComponentInfo) || ((info instanceof IPropertyInfo) && ASTAssistProcessor.hasNonAbstractObjectBase((IPropertyInfo) info))) {
                return CompletionClue.NEEDS_OBJECT;
            } else if (info instanceof ISignalInfo) {
                return CompletionClue.NEEDS_BLOCK;
            }
        }

        return CompletionClue.NO_CLUE;
    }

    /**
     * Checks whether the object property {@code propertyInfo} has at least one base component info that is not abstract.
     */
    private static boolean hasNonAbstractObjectBase(IPropertyInfo propertyInfo) {
        // An empty base list yields false, so such a property gets no object clue.
        for (IComponentInfo info : propertyInfo.getValueType().getBaseComponentInfoList()) {
            if (!info.isAbstract()) {
                return true;
            }
        }

        return false;
    }
}
