/*
 * Splits a document into default regions and one extra content type, using a rule-based scanner.
 * Block comments, line comments and text in double or single quotes all become COMMENT_TYPE
 * partitions, so string literals share the comment type. The partitioner also keeps the editor it
 * was created for.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

public class CommentPartitioner extends FastPartitioner
{
	private static RuleBasedPartitionScanner
		createRBPS()
	{
		RuleBasedPartitionScanner rbps =
			new RuleBasedPartitionScanner();
			
		// At each position the first matching rule wins; the quote rules are MultiLineRules, so
		// quoted text may span lines up to its closing quote.
		rbps.setPredicateRules
		(
			new IPredicateRule[]
			{
				new MultiLineRule("/*", "*/", new Token(COMMENT_TYPE)),
				new EndOfLineRule("//", new Token(COMMENT_TYPE)),
				new MultiLineRule("\"",	"\"", new Token(COMMENT_TYPE)),
				new MultiLineRule("'",	"'", new Token(COMMENT_TYPE))
			}
		);
		
		return rbps;
	}
	
	public CommentPartitioner(
		QMLEditor qed)
	{
		
            super(CommentPartitioner.createRBPS(),
                new String[] { IDocument.DEFAULT_CONTENT_TYPE, COMMENT_TYPE });
		
		_qed = qed;
	}
	
	public QMLEditor getQMLEditor()
	{
		return _qed;
	}
    
	public static final String COMMENT_TYPE = "__comment";
    
	private QMLEditor _qed;
}
