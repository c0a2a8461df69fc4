/*
 * Contract for the QML model of one input file. Access goes through read and write methods that
 * take a Runnable or a Callable, and write access also takes a name string. Listeners register for
 * IFlag values, and startFlagLogger returns an Object while stopFlagLogger takes an Object and
 * returns a set of flags. The context also exposes the text, caret position, parser errors, the
 * ASTQML tree, semantic analysis and annotations, the model and its info, and indexer hooks.
 */
package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public interface IQMLModelContext
{
	public boolean isInReadAccess();
	
	/**
	 * The assert methods are paired with the access methods above, one for read access and one for
	 * write access.
	 */
	public void assertReadAccess();
	
	public void assertWriteAccess();
	
	public void readAccess(Runnable runnable);

	public <V> V readAccess(Callable<V> callable);

	public void readInSyncAccess(Runnable runnable);

	public <V> V readInSyncAccess(Callable<V> callable);

	public void writeAccess(String name, Runnable runnable);

	public <V> V writeAccess(String name, Callable<V> callable);

	/**
	 * Add Model listener with more finest-grained events
	 */
	public void setListener(IModelListener listener, IFlag...flags);
	
	public void setListener(IModelListener listener, Collection<IFlag> flags);
	
	public void removeListener(IModelListener listener);
	
	public void addDirty(IFlag flag);
	
	public Object startFlagLogger();
	
	public boolean isFlagLoggerStarted();
	
	public Set<IFlag> stopFlagLogger(Object logger);
	
	public IFlag getUpdateFlag();
	
	public IFlag getTextFlag();

	public IFlag getModelInfoFlag();
	
	public IFlag getSemanticAnnotationListFlag();
	
	public IFlag getAnyFlag();
	
	public IInputFile getInputFile();
	
	public String getText();
	
	public int getCaretPosition();

	public String getActualTextSnapshotText();

	/**
	 * Takes a text and a list of DocumentEdit and returns a String.
	 */
	public String applyEdits(String resultingText, List<DocumentEdit> edits);
	
	public List<ASTParserError> getParserErrorList();

	public boolean hasAnyUnrecoverableError();
	
	public ASTQML getCompilationUnit();

	/**
	 * Maps from a model atom, or from a parser identity, to the matching AST element.
	 */
	public ASTElement getASTElementFor(IAtom iElement);

	public ASTElement getASTElementForIdentity(IIdentity identity);

	public void formatTextRange(TextRange textRange);
	/**
	 * Unlike formatting, indenting also takes an IIndentCallBack.
	 */
	public void indentTextRange(IIndentCallBack parserEditor, TextRange textRange);

	public ISemanticAnalyzes getSemanticAnalyzes();

	public List<ISemanticAnnotation> getSemanticAnnotationList();

	public IModelInfo getModelInfo();

	public IModel getModel();

	public void updateFromIndexer();

	public IFileIndexer createIndexer();
}
