/*
 * Configures the QML source viewer, covering colouring, auto edit, content assist, hovers,
 * hyperlinks, undo, reconciling and quick assist, all for the single default content type. The
 * platform calls these getters when configuring the viewer; several return objects bound to the
 * editor, so each configuration instance serves one QMLEditor. As a side effect,
 * getPresentationReconciler installs a CommentPartitioner on the editor's document under
 * COMMENT_PARTITIONING, which lets the static getQMLEditor find the owning editor from a document
 * alone. Both the hover choice and the hover state masks come from the sorted hover descriptors,
 * filtered to enabled ones.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.codetemplates.QMLCodeTemplateAssistProcessor;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLEditorHoverDescriptor;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLEditorHoverProxy;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class QMLSourceViewerConfiguration extends TextSourceViewerConfiguration
{

    private final StyleManager colorManager;
    private final QMLEditor editor;
    /**
     * Partitioning name under which the CommentPartitioner is registered on the document;
     * getQMLEditor reads it back with the same key.
     */
    public final static String COMMENT_PARTITIONING = "__comment_partitioning";
    private IQuickAssistAssistant quickAssist;

    public QMLSourceViewerConfiguration( final QMLEditor editor, final StyleManager colorManager,
                    final IPreferenceStore prefStore )
    {
        super( prefStore );
        this.editor = editor;
        this.colorManager = colorManager;
        // Created once and returned on every getQuickAssistAssistant call, so all callers share
        // one assistant.
        quickAssist = new QMLCorrectionAssistant(editor, this);
    }

    @Override
    public String[] getConfiguredContentTypes( final ISourceViewer sourceViewer )
    {
        // Only the default type is declared, so every per-type setting below is registered under
        // IDocument.DEFAULT_CONTENT_TYPE.
        return new String[] { IDocument.DEFAULT_CONTENT_TYPE };
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(
                    final ISourceViewer sourceViewer )
    {
        final QMLPresentationReconciler reconciler = new QMLPresentationReconciler();
        // One object serves as both damager and repairer for the whole document.
        final QMLDamagerRepairer dr = new QMLDamagerRepairer(colorManager, editor);
        reconciler
                        .setDamager( dr, IDocument.DEFAULT_CONTENT_TYPE );
        reconciler
                        .setRepairer( dr, IDocument.DEFAULT_CONTENT_TYPE );
        final IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        // Only documents supporting several partitionings get the comment partitioner; for others
        // getQMLEditor returns null. The partitioner is registered first and then connected, so it
        // starts tracking that document.
        if (doc instanceof IDocumentExtension3)
        {
            final IDocumentPartitioner dp = new CommentPartitioner(editor);
            ((IDocumentExtension3)doc).setDocumentPartitioner(COMMENT_PARTITIONING, dp);
            dp.connect(doc);
        }

        return reconciler;
    }

    @Override
    public IAutoEditStrategy[] getAutoEditStrategies(
                    final ISourceViewer sourceViewer, final String contentType )
    {
        return new IAutoEditStrategy[] { new QMLAutoEditStrategy() };
    }

    @Override
    public IContentAssistant getContentAssistant(
                    final ISourceViewer sourceViewer )
    {
        final ContentAssistant assistant = new ContentAssistant();

        // Proposals come from a composite of the AST-based processor and the code template
        // processor.
        assistant
                        .setContentAssistProcessor(
                                        new CompositeAssistProcessor( assistant,
                                                        new ASTAssistProcessor(),
                                                        new QMLCodeTemplateAssistProcessor() ),
                                        IDocument.DEFAULT_CONTENT_TYPE );
        assistant
                        .setInformationControlCreator( getInformationControlCreator( sourceViewer ) );

        // The popup shows an empty list when nothing matches, inserts a sole proposal directly,
        // allows repeated invocation and shows a status line.
        assistant.setShowEmptyList( true );
        assistant.enableAutoInsert( true );
        assistant.setRepeatedInvocationMode( true );
        assistant.setStatusLineVisible( true );
        return assistant;
    }

    @Override
    public ITextHover getTextHover( ISourceViewer sourceViewer, String contentType )
    {
        // 255: the default hover state mask
        return getTextHover(sourceViewer, contentType, 255);
    }

    @Override
    public ITextHover getTextHover( final ISourceViewer sourceViewer, final String contentType, int stateMask )
    {
        // The first enabled descriptor in sorted order whose mask equals stateMask exactly wins;
        // with no match the method returns null and there is no hover for that modifier state.
        QMLEditorHoverDescriptor[] hoverDescs = QMLEditorHoverDescriptor.getSortedHoverDescriptors();

        for (int i = 0; i < hoverDescs.length; i++)
        {
            if ((hoverDescs[i].isEnabled()) && (hoverDescs[i].getStateMask() == stateMask))
            {
                return new QMLEditorHoverProxy( hoverDescs[i] );
            }
        }

        return null;
    }

    @Override
    public IHyperlinkDetector[] getHyperlinkDetectors(
                    final ISourceViewer sourceViewer )
    {
        IHyperlinkDetector[] detectors = super.getHyperlinkDetectors(sourceViewer);
        // If the base configuration returns no detectors, the QML detector is not added either.
        if (detectors == null)
            return null;

        // Append the QML detector to the default ones.
        IHyperlinkDetector[] newDetectors = new IHyperlinkDetector[detectors.length + 1];
        System.arraycopy(detectors, 0, newDetectors, 0, detectors.length);


        // The QML detector goes in the extra last slot and gets the editor as its context.
        final QMLHyperlinkDetector qmlDetector = new QMLHyperlinkDetector();
        qmlDetector.setContext( editor );
        newDetectors[newDetectors.length-1] = qmlDetector;
        return newDetectors;
    }

    @Override
    public IUndoManager getUndoManager( final ISourceViewer sourceViewer )
    {
        // The editor's own undo manager is used, so the viewer and the editor share one undo
        // history.
        return editor.getUndoManager();
    }

    @Override
    public int[] getConfiguredTextHoverStateMasks(ISourceViewer sourceViewer,
        String contentType)
    {
        QMLEditorHoverDescriptor[] hoverDescs = QMLEditorHoverDescriptor
                        .getSortedHoverDescriptors();
        int[] stateMasks = new int[hoverDescs.length];
        int stateMasksLength = 0;
        // Collects the distinct masks of enabled descriptors in first-seen order with a linear
        // scan; for example, enabled masks 0, 4, 0 give stateMasks {0, 4} with stateMasksLength 2.
        for (int i= 0; i < hoverDescs.length; i++) {
            if (hoverDescs[i].isEnabled()) {
                int j= 0;
                int stateMask= hoverDescs[i].getStateMask();
                while (j < stateMasksLength) {
                    if (stateMasks[j] == stateMask)
                        break;
                    j++;
                }
                if (j == stateMasksLength)
                    stateMasks[stateMasksLength++]= stateMask;
                }
        }

        // The array is returned as is only when every descriptor is enabled with a distinct mask;
        // otherwise, as with 3 descriptors and 2 masks, it is trimmed to stateMasksLength.
        if (stateMasksLength == hoverDescs.length)
            return stateMasks;

        int[] shortenedStateMasks= new int[stateMasksLength];
        System.arraycopy(stateMasks, 0, shortenedStateMasks, 0, stateMasksLength);
        return shortenedStateMasks;
    }

    @Override
    public IReconciler getReconciler(ISourceViewer sourceViewer) {
        // A fresh strategy and reconciler are built on each call, both tied to the editor.
        final QMLEditorReconcilingStrategy strategy = new QMLEditorReconcilingStrategy();
        strategy.setEditor(editor);

        IReconciler reconciler = new QMLEditorReconciler(editor, strategy);

        return reconciler;
    }

    /**
     * Finds the editor owning a document through the partitioner installed in
     * getPresentationReconciler; returns null when no partitioner is registered there or it is
     * another kind.
     */
    public static QMLEditor getQMLEditor(final IDocumentExtension3 doc)
    {
        final IDocumentPartitioner dp = doc.getDocumentPartitioner(COMMENT_PARTITIONING);
        if (dp instanceof CommentPartitioner)
            return ((CommentPartitioner)dp).getQMLEditor();
        return null;
    }

    /**
     * True when the changed property is the colour or font preference of any StyleManager style,
     * so only those preference changes count as affecting presentation.
     */
    public boolean affectsTextPresentation( final PropertyChangeEvent event )
    {
        final String property = event.getProperty();
        StyleManager.QMLStyle[] values;
        for (StyleManager.QMLStyle color : values = StyleManager.QMLStyle.values())
        {
            if ((property.equals(StyleManager.QMLStyle.getColorPreferenceName(color)))
                || (property.equals(StyleManager.QMLStyle.getFontPreferenceName(color))))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public IQuickAssistAssistant getQuickAssistAssistant(
                    ISourceViewer sourceViewer )
    {
        return quickAssist;
    }

}
