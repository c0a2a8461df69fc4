/*
 * Templates view page for the QML editor. Its template store, preference store, context types and
 * images all come from the shared QMLCodeTemplateRegistry, and it offers one fixed context type id
 * at any document position. insertTemplate applies a chosen template at the viewer's selection
 * through a TemplateProposal. The edit is wrapped in a compound change where the viewer supports
 * it, so it undoes as one step, and focus then returns to the editor.
 */
package com.brarovia.tad.tools.qml.core.internal.codetemplates;

import com.brarovia.tad.tools.qml.core.codetemplates.QMLCodeTemplateRegistry;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.templates.AbstractTemplatesPage;

/**
 * QML code template page
 */
public class QMLCodeTemplatePage extends AbstractTemplatesPage {

    /**
     * Kept so insertTemplate can hand focus back to the editor after inserting.
     */
    private final ITextEditor editor;
    /**
     * Source of the selection that fixes the insert position, and the target the proposal is
     * applied to.
     */
    private final ISourceViewer viewer;

    /**
     * Create a new QML code template page.
     * 
     * @param editor
     * @param viewer
     */
    public QMLCodeTemplatePage(ITextEditor editor, ISourceViewer viewer) {
        super(editor, viewer);
        this.editor = editor;
        this.viewer = viewer;
    }

    @Override
    public void createControl(Composite ancestor) {
        super.createControl(ancestor);
        // The help context is attached after the base page has built its controls on the ancestor.
        PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(ancestor, "com.brarovia.tad.tools.qml.help.qml_code_template_page");
    }

    @Override
    protected String[] getContextTypeIds(IDocument document, int offset) {
        // Same context type id as QMLCodeTemplateAssistProcessor uses, whatever the document or
        // offset.
        return new String[] { "com.brarovia.tad.tools.qml.core.codetemplates.contentType" };
    }

    @Override
    protected ContextTypeRegistry getContextTypeRegistry() {
        return QMLCodeTemplateRegistry.getContextTypeRegistry();
    }

    @Override
    protected String getPreferencePageId() {
        return "com.brarovia.tad.tools.qml.core.preferences.codetemplates";
    }

    @Override
    protected IPreferenceStore getTemplatePreferenceStore() {
        return QMLCodeTemplateRegistry.getPreferenceStore();
    }

    @Override
    public TemplateStore getTemplateStore() {
        return QMLCodeTemplateRegistry.getTemplateStore();
    }

    public void insertTemplate(Template template, IDocument document) {
        ITextSelection textSelection = (ITextSelection) viewer.getSelectionProvider().getSelection();

        // isValidTemplate below always returns true, so this check never stops an insertion.
        if (!isValidTemplate(document, template, textSelection.getOffset(), textSelection.getLength()))
            return;

        // Only viewers with ITextViewerExtension get the begin/end pair, so only for them does the
        // insertion undo as a single step.
        if (viewer instanceof ITextViewerExtension)
            ((ITextViewerExtension) viewer).getRewriteTarget().beginCompoundChange();

        String contextId = template.getContextTypeId();
        TemplateContextType contextType = getContextTypeRegistry().getContextType(contextId);
        // The context covers the whole selection, offset and length, while the proposal region
        // below has length 0 at the selection start.
        TemplateContext context = new DocumentTemplateContext(contextType, document, textSelection.getOffset(),
                textSelection.getLength());

        Region region = new Region(textSelection.getOffset(), 0);
        TemplateProposal proposal = new TemplateProposal(template, context, region, null);
        // ' ' is passed as the trigger character with no modifier state; the last argument is the
        // region's own offset.
        proposal.apply(viewer, ' ', 0, region.getOffset());

        if (viewer instanceof ITextViewerExtension)
            ((ITextViewerExtension) viewer).getRewriteTarget().endCompoundChange();

        // Returns focus to the editor so typing continues in the text instead of the view.
        editor.setFocus();
    }

    @Override
    protected boolean isValidTemplate(IDocument document, Template template, int offset, int length) {
        return true;
    }

    @Override
    protected Image getImage(Template template) {
        return QMLCodeTemplateRegistry.getImage(template);
    }
}
