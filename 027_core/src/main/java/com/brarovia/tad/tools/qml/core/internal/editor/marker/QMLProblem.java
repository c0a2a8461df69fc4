package com.brarovia.tad.tools.qml.core.internal.editor.marker;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * QML problem class that is similar to Eclipse IProblem but is easier to use when the QML code is
 * being parsed outside the UI thread.
 *
 */
public class QMLProblem implements IQMLProblem {
	
	/** The problem's severity (0, 1 or 2) */
	private int severity;
	
	/** Qualitative priority */
	private int priority;
	
	/** The problem's message */
	private String message;
	
	/** The line of the position where the problem occurs */
	private int lineNumber;
	
	/** The message about exact location of the source code where the problem occurs */
	private String location;
	
	/** The character position of the start of the code segment where the problem occurs */
	private int startPos;
	
	/** The character position of the end of the code segment where the problem occurs */
	private int endPos;
	
	/** The QML element hierarchy in which the problem code is (ex: "Container/Button/Layout") */
	private String element;
	
	/** If this problem is from semantic analysis, this will be the associated problem ID. */
	private int problemId;

	
	/**
	 * QMLProblem constructor.
	 * 
	 * @param severity the problem's severity (0, 1 or 2)
	 * @param priority the qualitative priority (0,1 or 2)
	 * @param startPos the character position of the start of the code segment where the problem occurs
	 * @param endPos the character position of the end of the code segment where the problem occurs
	 * @param line the line of the position where the problem occurs
	 * @param location the message about exact location of the source code where the problem occurs
	 * @param message the problem's message
	 */
	public QMLProblem(int severity, int priority, int startPos, int endPos, int line, String location,
			String message) {

		// Fields are stored as given. problemId stays 0 and element stays null.
		this.severity = severity;
		this.priority = priority;
		this.startPos = startPos;
		this.endPos = endPos;
		this.lineNumber = line;
		this.location = location;
		this.message = message;
		this.element = null;
	}
	
	/**
	 * QMLProblem constructor for a parser error.
	 * 
	 * @param doc the document that was trying to be parsed
	 * @param error error object returned by the parser
	 */
	public QMLProblem(IDocument doc, ASTParserError error)
	{
		// Parser errors are always severity 2 (error) and priority 2.
		this.severity = 2;
		this.priority = 2;
		this.message = error.getMessage();
		this.startPos = error.getStartOffset();
		this.endPos = error.getEndOffset();
		
		int colNumber;		
		try {
			// getLineOfOffset is 0-based. For example, startPos 25 on line index 2 starting at
			// offset 20 gives column 25-20+1 = 6, then lineNumber 3 and location "line 3:6".
			this.lineNumber = doc.getLineOfOffset(this.startPos);
			int lineStart = doc.getLineOffset(this.lineNumber);
			colNumber = this.startPos - lineStart + 1;
			this.lineNumber++; // Lines start at 1                    
		} catch (BadLocationException e) {
			// An offset outside the document falls back to "line 1:1" rather than failing the
			// whole report.
			QMLCorePlugin.warning(e);
			this.lineNumber = 1;
			colNumber = 1;
		}
		
		this.location = new StringBuilder("line ") //$NON-NLS-1$
				.append(this.lineNumber).append(":").append(colNumber).toString(); //$NON-NLS-1$
		this.element = null;
		this.problemId = 0;
	}
	
	/**
	 * QMLProblem constructor for a semantic annotation.
	 * 
	 * @param annotation a semantic annotation used to represent QML problems 
	 * found while traversing the AST tree
	 */
	public QMLProblem(ISemanticAnnotation annotation) {
		
		// Kind maps to severity as INFO 0, WARNING 1 and ERROR 2. Any other kind throws.
		ISemanticAnnotation.Kind kind = annotation.getKind();
		switch (kind) {
		case INFO: severity = 0; break;
		case WARNING: severity = 1; break;
		case ERROR: severity = 2; break;
		default:
            throw QMLCorePlugin.error("Unknown semantic annotation kind: " + kind);//$NON-NLS-1$
		}		
		priority = 1;
		message = annotation.getMessage();
		
		int line = annotation.getLine(); 
		int col = annotation.getColumn();
		// The line is used as given, with no +1 as in the parser constructor. A negative line
		// means no position, so lineNumber is -1 and location is null. A negative column drops
		// only the ":col" part, giving "line 4" instead of "line 4:7".
		if (line >= 0) {
		  lineNumber = line;
			location = new StringBuilder("line ").append(line)
					.append(col >= 0 ? ":" + col : "").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			lineNumber = -1;
			location = null; 
		}
		
		startPos = annotation.getStartOffset();
		endPos = annotation.getStopOffset();
		element = annotation.getElement();
		problemId = annotation.getProblemId();
	}
	
	@Override
	public int getSeverity() {
		return this.severity;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}


	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public int getLineNumber() {
		
		return this.lineNumber;
	}

	@Override
	public int getStartPos() {
		
		return this.startPos;
	}

	@Override
	public int getEndPos() {
		
		return this.endPos;
	}

	@Override
	public String getLocation() {
		
		return this.location;
	}

	@Override
	public boolean equals(Object o) {
		// Identity covers seven fields. element and problemId are not compared, so problems
		// differing only there are equal.
		if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QMLProblem that = (QMLProblem) o;

        if (endPos != that.endPos) return false;
        if (startPos != that.startPos) return false;
        if (lineNumber != that.lineNumber) return false;
        if (priority != that.priority) return false;
        if (severity != that.severity) return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        if (message != null ? !message.equals(that.message) : that.message != null)
            return false;

        return true;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier combination. The field list must stay in step with equals,
		// or equal problems could hash differently.
		int result = severity;
        result = 31 * result + priority;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + lineNumber;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + startPos;
        result = 31 * result + endPos;
        return result;
	}

	/** Returns the marker type for representing these problems (in Problems view) */
	public String getMarkerType() {
		
		return IQMLAnnotation.QML_PROBLEM_MARKER;
	}

	@Override
	public boolean isError() {
		// Severity 0 is neither an error nor a warning.
		if (severity == 2)
			return true;
		return false;
	}
	
	@Override
	public boolean isWarning() {
		if (severity == 1)
			return true;
		return false;
	}
	
	@Override
	public String getElement() {
		return this.element;
	}
	
	@Override
	public int getProblemId() {
		return this.problemId;
	}
}
