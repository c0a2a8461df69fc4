/*
 * Quick fix processor offering a QMLWhitelistProposal for problems with ids 1, 2, 3 and 6.
 * getCorrections walks the given locations and skips repeated problem ids. process then adds one
 * proposal for each remaining location that hasCorrections accepts.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class QMLWhitelistProcessor implements IQuickFixProcessor {
    
        @Override
        public boolean hasCorrections(int problemId) {
            switch (problemId) {
                case 1:
                case 2:
                case 3:
                case 6:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public ICompletionProposal[] getCorrections(IInvocationContext context, ProblemLocation[] locations) throws CoreException
        {
            // No locations yield null rather than an empty array.
            if (locations == null || locations.length == 0) {
                return null;
            }
            
            // Only the first location per problem id is processed; for example, ids 2, 2, 5 give
            // one proposal for the first id 2 location and none for 5, which has no correction.
            HashSet<Integer> handledProblems = new HashSet<Integer>(locations.length);
            ArrayList<ICompletionProposal> resultingCollections = new ArrayList<ICompletionProposal>();

            for (int i = 0; i < locations.length; i++) {
                ProblemLocation curr = locations[i];
                Integer id = new Integer(curr.getProblemId());
                if (handledProblems.add(id)) {
                    process(context, curr, resultingCollections);
                }
            }            
            return resultingCollections.toArray(new ICompletionProposal[resultingCollections.size()]);
        }
        
        private void process(IInvocationContext context, ProblemLocation problem, Collection<ICompletionProposal> proposals) throws CoreException {
            if (hasCorrections(problem.getProblemId())) {
                // The proposal is built from the problem's annotation alone.
                proposals.add(new QMLWhitelistProposal(problem.getAnnotation()));
            }
        }
    }
