/*
 * Supplies code template proposals for the QML editor's content assist. computeCompletionProposals
 * moves the offset to the end of the current selection and reads the typed prefix. It widens the
 * replaced region over a preceding '<' and then asks the QML model, under its read access, whether
 * the caret sits inside a statement whose getCondClue is non-zero; if so it offers nothing.
 * Otherwise each stored template that validates and matches becomes a proposal. The noProposal
 * field carries the model check out of the Runnable into the rest of the call.
 */
package com.brarovia.tad.tools.qml.core.internal.codetemplates;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.codetemplates.QMLCodeTemplateRegistry;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.IQMLContentAssistProcessor;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateCompletionProcessor;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;

public class QMLCodeTemplateAssistProcessor extends TemplateCompletionProcessor implements IQMLContentAssistProcessor {

    private static final String PROCESSOR_NAME = "QML Template";

    /**
     * Set only inside the Runnable; when no model context exists the Runnable does not run and the
     * check below reads whatever the previous call left here.
     */
    private boolean noProposal = false;

    @Override
    protected TemplateContextType getContextType(ITextViewer viewer, IRegion region) {
        // The same context type is returned for every viewer and region; QMLCodeTemplatePage
        // offers this same id.
        return QMLCodeTemplateRegistry.getContextTypeRegistry().getContextType("com.brarovia.tad.tools.qml.core.codetemplates.contentType");
    }

    @Override
    protected Image getImage(Template template) {
        return QMLCorePlugin.getImage("icons/ca-codetemplate.png");
    }

    /**
     * contextTypeId is ignored and the whole store is returned; template.matches later filters by
     * context id.
     */
    protected Template[] getTemplates(String contextTypeId) {
        return QMLCodeTemplateRegistry.getTemplateStore().getTemplates();
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, final int requestedOffset) {
        ITextSelection selection = (ITextSelection) viewer.getSelectionProvider().getSelection();
        // adjust offset to end of normalized selection
        final int offset = selection.getOffset() == requestedOffset ? selection.getOffset() + selection.getLength() : requestedOffset;

        String prefix = extractPrefix(viewer, offset);
        Region region = resolveRegion(viewer, offset, prefix);
        TemplateContext context = createContext(viewer, region);
        // The inherited createContext gives null when no context type is found, and then there is
        // nothing to propose.
        if (context == null)
            return new ICompletionProposal[0];

        String prefixToCompare = prefix.toLowerCase();
        // Lets templates that use the "selection" variable insert the currently selected text.
        context.setVariable("selection", selection.getText());

        IQMLModelContext mCtx = QMLEditor.getContextFor(viewer);
        if (mCtx != null) {
            mCtx.readInSyncAccess(new Runnable() {

                public void run() {
                    // The compilation unit is read only inside readInSyncAccess; a block whose
                    // parent is a statement is lifted to that statement so the clue check applies
                    // to the statement.
                    ASTElement curel = ASTUtils.getElementAtIndex2(mCtx.getCompilationUnit(), offset);
                    if (curel instanceof ASTBlock && curel.getParent() instanceof ASTStatement)
                        curel = curel.getParent();
                    // Uses the caller's requestedOffset, not the offset moved to the selection
                    // end.
                    noProposal = curel instanceof ASTStatement && (((ASTStatement) curel).getCondClue(requestedOffset) != 0);
                }
            });
        }

        if (noProposal)
            return new ICompletionProposal[0];

        List<TemplateProposal> matches = new ArrayList<TemplateProposal>();
        Template[] templates = getTemplates(context.getContextType().getId());
        for (Template template : templates) {
            try {
                // Templates whose pattern fails validation are skipped silently.
                context.getContextType().validate(template.getPattern());
            } catch (TemplateException e) {
                continue;
            }
            if (template.matches(prefix, context.getContextType().getId())) {
                // Empty prefix: every matching template gets relevance 0. Otherwise only names
                // starting with the prefix, ignoring case, get 90; prefix "rec" keeps "Rectangle"
                // but drops "myRect".
                if (prefixToCompare.isEmpty()) {
                    matches.add((TemplateProposal) createProposal(template, context, (IRegion) region, 0));
                } else if (template.getName().toLowerCase().startsWith(prefixToCompare)) {
                    matches.add((TemplateProposal) createProposal(template, context, (IRegion) region, 90));
                }
            }
        }
        return matches.toArray(new ICompletionProposal[matches.size()]);
    }

    /**
     * Builds the region the proposal replaces: it starts at offset minus prefix length. Example:
     * offset 12 with prefix "it" gives start 10, length 2; if the character at 9 is '<' it becomes
     * start 9, length 3, so the '<' is replaced too. A start of 0 is never widened, and a
     * BadLocationException leaves the unwidened region.
     */
    private Region resolveRegion(ITextViewer viewer, int offset, String prefix) {
        IDocument document = viewer.getDocument();
        int len = prefix.length();
        int start = offset - len;

        try {
            if (start > 0 && start <= document.getLength() && document.getChar(start - 1) == '<') {
                start--;
                len++;
            }
        } catch (BadLocationException e) {
            // ignore
        }

        return new Region(start, len);
    }

    @Override
    public String getName() {
        return PROCESSOR_NAME;
    }

}
