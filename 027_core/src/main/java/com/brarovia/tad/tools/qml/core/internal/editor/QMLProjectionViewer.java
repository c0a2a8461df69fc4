package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.parser.TextRange;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentInformationMapping;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Composite;

public class QMLProjectionViewer extends ProjectionViewer
                implements IPropertyChangeListener {
        /** The preference store for configuring which actions to couple. */
        private IPreferenceStore fPreferenceStore;
        /** Is this viewer configured ? */
        private boolean fIsConfigured;
        /**
         * Holds the last operation code passed to doOperation, so document change events can tell
         * whether they came from a paste.
         */
        private int operation;
        private TextRange pasteRange;

        /**
         * Creates a new viewer.
         *
         * @param parent
         *            the parent of the viewer's control
         * @param verticalRuler
         *            the vertical ruler used by this viewer
         * @param overviewRuler
         *            the overview ruler used by this viewer
         * @param showsAnnotationOverview
         *            <code>true</code> if the overview ruler should be visible,
         *            <code>false</code> otherwise
         * @param styles
         *            the SWT style bits used to create the viewer
         * @param store
         *            the preference store to configure the viewer
         */
        public QMLProjectionViewer(Composite parent, IVerticalRuler verticalRuler,
                IOverviewRuler overviewRuler, boolean showsAnnotationOverview,
                int styles, IPreferenceStore store) {
                super(parent, verticalRuler, overviewRuler,
                        showsAnnotationOverview, styles);
                setPreferenceStore(store);
        }

        /**
         * Switches the source viewer to the given preference store.
         *
         * @param store
         *            the preference store
         */
        public void setPreferenceStore(IPreferenceStore store) {
                // Listener registration follows configuration: the store is only listened to
                // between configure and unconfigure, so a swap while unconfigured just replaces
                // the field.
                if(fIsConfigured && fPreferenceStore != null)
                        fPreferenceStore.removePropertyChangeListener(this);

                fPreferenceStore = store;

                if(fIsConfigured && fPreferenceStore != null)
                        fPreferenceStore.addPropertyChangeListener(this);
        }

        @Override
        public void configure(SourceViewerConfiguration configuration) {
                super.configure(configuration);
                if(fPreferenceStore != null)
                        fPreferenceStore.addPropertyChangeListener(this);
        }

        @Override
        public void unconfigure() {
                if(fPreferenceStore != null)
                        fPreferenceStore.removePropertyChangeListener(this);
                super.unconfigure();
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
                // Does nothing yet
        }

        public String showProposals() {
                return fContentAssistant.showPossibleCompletions();
        }
        
        @Override
        public void doOperation(int operation)
        {
            this.operation = operation;
            super.doOperation(operation);
            // After this operation runs in projection mode, the reconciling strategy registered
            // under the empty content type is re-initialised on the current document. The cast
            // assumes that strategy is a QMLEditorReconcilingStrategy.
            if (operation == 19)
            {
                if (isProjectionMode())
                {
                    QMLEditorReconcilingStrategy toggleBrackets = (QMLEditorReconcilingStrategy) fReconciler.getReconcilingStrategy("");
                    toggleBrackets.setDocument(getDocument());
                    toggleBrackets.initialReconcile();
                }
            }
        }
        
        /**
         * Returns the document mapper that can remap the document and mapped
         * elements' regions.
         *
         * @return the document mapper that can remap the document and mapped
         *         elements' regions
         */
        public IDocumentInformationMapping getDocumentMapping() {
            return fInformationMapping;
        }

        @Override
        public void handleVerifyEvent( VerifyEvent e )
        {
            super.handleVerifyEvent( e );
        }

        @Override
        protected void handleVisibleDocumentChanged(DocumentEvent event)
        {
            super.handleVisibleDocumentChanged(event);
            // Reset on every visible change, so pasteRange describes only the most recent change
            // and only when it was a paste. For example, pasting "abc" at offset 10 gives offset
            // 10, length 3. A paste that inserts no text leaves it null.
            pasteRange = null;
            if (operation == ITextOperationTarget.PASTE)
            {
                if (event.fText != null && event.fText.length() > 0)
                {
                    pasteRange = TextRange.forOffsetLength(event.fOffset, event.fText.length());
                }
            }
        }
        
        @Override
        protected void ignoreAutoEditStrategies(boolean ignore)
        {
            super.ignoreAutoEditStrategies(ignore);
        }
    }
