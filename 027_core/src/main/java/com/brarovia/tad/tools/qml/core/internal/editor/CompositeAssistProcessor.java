/*
 * Combines several QML content-assist processors behind one shortcut. Each completion request is
 * served by a single processor, and the next request moves on to the following one, wrapping back
 * to the first. The repetition index and the displayed key gesture are state shared with a
 * listener on the ContentAssistant. That listener resets the cycle whenever a session starts,
 * restarts or ends, and installs the content-assist key binding as the repeated-invocation
 * trigger. The status line names the processor the next request will use, while context
 * information is gathered from every processor at once.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionListenerExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistantExtension2;
import org.eclipse.jface.text.contentassist.IContentAssistantExtension3;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

/**
 * {@link IContentAssistProcessor} implementation that alternates between the proposals of its processors using the same shortcut.
 * 
 */
public class CompositeAssistProcessor implements IContentAssistProcessor {

    /**
     * Cycle order; at least one processor is needed, because index 0 is read unconditionally.
     */
    private final IQMLContentAssistProcessor[] processors;
    private ContentAssistant assistant;
    /**
     * Formatted key binding shown in the status message; it is null until the first session starts
     * and empty after a session ends.
     */
    private String iterationGesture;
    /**
     * Index of the processor that serves the next completion request, kept within 0 to
     * processors.length - 1.
     */
    private int repetition = 0;

    private static final String STATUS_MESSAGE = "Press \"%1$s\" to show %2$s proposals";

    public CompositeAssistProcessor(ContentAssistant assistant, IQMLContentAssistProcessor... processors) {
        this.assistant = assistant;
        this.assistant.addCompletionListener(new CompletionListener());
        this.processors = processors;
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        IQMLContentAssistProcessor[] selectedProcessors;

        // Only the current processor is asked.
        selectedProcessors = new IQMLContentAssistProcessor[] { processors[repetition] };
        // Advances with wrap-around: with three processors the index goes 0, 1, 2, 0; with one it
        // stays 0.
        repetition = (repetition == (processors.length - 1)) ? 0 : repetition + 1;

        // The message is built after advancing, so it names the processor the next press will
        // show, e.g. Press "Ctrl+Space" to show QML AST proposals.
        assistant.setStatusMessage(createMessage(new IQMLContentAssistProcessor[] { processors[repetition] }));

        int count = 0;
        ICompletionProposal[][] fragments = new ICompletionProposal[selectedProcessors.length][];
        for (int i = 0; i < selectedProcessors.length; i++) {
            // Each selected processor must return a non-null array, because its length is read
            // directly.
            final ICompletionProposal[] fragment = selectedProcessors[i].computeCompletionProposals(viewer, offset);
            fragments[i] = fragment;
            count += fragment.length;
        }

        final ICompletionProposal[] array = new ICompletionProposal[count];

        count = 0;
        for (ICompletionProposal[] fragment : fragments) {
            final int fragmentLength = fragment.length;
            System.arraycopy(fragment, 0, array, count, fragmentLength);
            count += fragmentLength;
        }

        return array;
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        // Unlike completion, every processor is consulted here; null results are skipped, and the
        // merged array may be empty but is never null.
        int count = 0;
        IContextInformation[][] fragments = new IContextInformation[processors.length][];
        for (int i = 0; i < processors.length; i++) {
            IContextInformation[] fragment = processors[i].computeContextInformation(viewer, offset);
            fragments[i] = fragment;
            if (fragment != null) {
                count += fragment.length;
            }
        }

        IContextInformation[] array = new IContextInformation[count];

        count = 0;
        for (IContextInformation[] fragment : fragments) {
            if (fragment != null) {
                int fragmentLength = fragment.length;
                System.arraycopy(fragment, 0, array, count, fragmentLength);
                count += fragmentLength;
            }
        }

        return array;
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

    private String createMessage(IQMLContentAssistProcessor[] processors) {
        Object[] messages;

        // A single processor's name fills the message; with more than one, the word default is
        // used.
        if (processors.length > 1) {
            messages = new String[] { iterationGesture, "default" };
        } else {
            messages = new String[] { iterationGesture, processors[0].getName() };
        }

        return String.format(CompositeAssistProcessor.STATUS_MESSAGE, messages);
    }

    private String getIterationGesture() {
        // Requires an active key-sequence binding for the content-assist command, since format is
        // called on the result of getIterationBinding.
        final TriggerSequence binding = getIterationBinding();
        return binding.format();
    }

    private KeySequence getIterationBinding() {
        // Asks the workbench binding service for the best active binding of the standard
        // content-assist proposals command; a trigger that is not a key sequence yields null.
        final IBindingService bindingSvc = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
        final TriggerSequence binding = bindingSvc.getBestActiveBindingFor(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);

        if (binding instanceof KeySequence) {
            return (KeySequence) binding;
        }

        return null;
    }

    private final class CompletionListener implements ICompletionListener, ICompletionListenerExtension {
        @Override
        public void assistSessionRestarted(ContentAssistEvent event) {
            // A restarted session refreshes the gesture text and starts the cycle again from the
            // first processor.
            iterationGesture = getIterationGesture();
            repetition = 0;
        }

        @Override
        public void assistSessionStarted(ContentAssistEvent event) {
            iterationGesture = getIterationGesture();
            repetition = 0;
            // When the assistant also offers IContentAssistantExtension3, the content-assist
            // binding becomes its repeated-invocation trigger, so pressing the shortcut again
            // within the session requests proposals again and moves the cycle on.
            IContentAssistantExtension2 extension = (IContentAssistantExtension2) event.assistant;
            if (extension instanceof IContentAssistantExtension3) {
                KeySequence binding = getIterationBinding();

                ((ContentAssistant) (IContentAssistantExtension3) extension).setRepeatedInvocationTrigger(binding);
            }
        }

        @Override
        public void assistSessionEnded(ContentAssistEvent event) {
            // Ending a session clears the gesture text and the index, and the trigger is set again
            // to the current binding.
            iterationGesture = ""; //$NON-NLS-1$
            repetition = 0;
            IContentAssistantExtension2 extension = (IContentAssistantExtension2) event.assistant;
            if (extension instanceof IContentAssistantExtension3) {

                KeySequence binding = getIterationBinding();

                ((ContentAssistant) (IContentAssistantExtension3) extension).setRepeatedInvocationTrigger(binding);
            }
        }

        @Override
        public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
        }

    }

}
