/*
 * Root node of a parsed QML document, holding an import list and a single root object. parse
 * builds a parser over the lexer and retries once, with lexer and context reset, after an
 * unclosed-string failure. It then runs qmlUnit, which attaches comment tokens to their innermost
 * enclosing element, and postProcessAST, which reshapes members the parser listed as lower-case
 * object names. Finally it turns lexer errors into ASTError extras and merges errors that touch or
 * overlap. setRootObject swaps the root through a text edit on the context and shifts positions to
 * match; resolveIdentity merges identities from an older tree with the same context.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public final class ASTQML extends ASTElement
{
	private ASTList<ASTQMLImport> imports;
	private ASTQMLObject root;
	
	public ASTList<ASTQMLImport> getImports()
	{
		assertReadAccess();
		return imports;
	}
	
	public ASTQMLObject getRootObject()
	{
		assertReadAccess();
		return root;
	}
	
	@Override
	public int getStartCharIndex()
	{
		assertReadAccess();
		// The document is reported as starting at offset 0 whatever leading whitespace or comments
		// it has.
		return 0;
	}
	
	@Override
	public boolean accept(ASTVisitor visitor)
	{
		assertReadAccess();
		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		}
		int errorIndex = 0;
		if (imports != null) {
			if ((errorIndex = acceptErrors(visitor, imports, errorIndex)) < 0 || imports.accept(visitor)) {
				return true;
			}
		}
		if (root != null) {
			if ((errorIndex = acceptErrors(visitor, root, errorIndex)) < 0 || root.accept(visitor)) {
				return true;
			}
		}
		if ((acceptErrors(visitor, null, errorIndex)) < 0) {
			return true;
		}
		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}
		return false;
	}
	
	public int[] getCoordinates(int startIndex, int[] coords)
	{
		if (coords == null) {
			coords = new int[2];
		}
		TokenStream ts = ctx.getParser().input;
		for (int i=0, tokenNum = ts.size(); i < tokenNum; i++) {
			CommonToken ct = (CommonToken)ts.get(i);
			if (ct.getStartIndex() >= startIndex) {
				coords[0] = ct.getLine();
				coords[1] = ct.getCharPositionInLine() + 1;
				return coords;
			}
		}
		coords[1] = coords[0] = -1;
		return coords;
	}
	
	@Override
	public ASTQML duplicate()
	{
		return new ASTQML(this);
	}
	
	public void setRootObject(ASTQMLObject root)
	{
		assertWriteAccess();
		// With a context, the swap is done as a document text edit so text and tree stay in sync;
		// without one, only the parent links change.
		if (ctx != null) {
			int from, to;
			String prefix = "";
			ASTQMLObject oldRoot = this.root;
			if (this.root != null) {
				from = this.root.getStartCharIndex();
				to = this.root.getStopCharIndex();
				this.root.detach();
				this.root = null;
			} else {
				// With no old root, the new source is inserted at the end of the existing content.
				// A non-empty document gets a newline prefix so the object starts on its own line.
				from = getMaxStopIndex();
				if (from > 0) {
					prefix = "\n";
				}
				to = from;
				setStopCharIndex(from);
			}
			List<DocumentEdit> edits = new ArrayList<DocumentEdit>(1);
			SourceBuilder sb = new SourceBuilder(from);
			if (root != null) {
				sb.append(prefix);
				root.toSource(ctx, sb);
			}
			// A single edit replaces the span from..to with the new source; with a null root the
			// source is empty, so the old span is deleted.
			edits.add(new DocumentEdit(from, to - from, sb.getSource()));
			// The identities collected from the old root are passed as removed, and the new root
			// as added.
			ctx.applyEdits(edits, ASTUtils.collectAllIdentities(oldRoot), ASTUtils.toPackedList(root));
			// Existing positions in this tree are shifted for the edit before the new root is
			// linked in.
			ASTUtils.shiftPositions(this, this, 1, edits);
			this.root = root;
			if (root != null) {
				this.root.setParent(this);
			} else {
				// Without a new root, the stop index shrinks back to the end of whatever content
				// remains.
				setStopCharIndex(getMaxStopIndex());
			}
			// Only the range of the newly written text is reformatted.
			ASTUtils.format(this, TextRange.forOffsetLength(sb.getOffset(), sb.getLength()));
			ctx.validateTextInSyncWithAST();
		} else {
			if (this.root != null) {
				this.root.detach();
			}
			this.root = root;
			if (this.root != null) {
				this.root.setParent(this);
			}
		}
	}
	
	ASTQML(IQMLParserContext context) {
		super(context, 159);
	}
	
	private ASTQML(ASTQML qml) {
		super(qml);
		// imports is duplicated without a null check, so copying requires the source tree to have
		// an import list.
		imports = qml.imports.duplicate();
		imports.setParent(this);
		if (qml.root != null) {
			this.root = qml.root.duplicate();
			root.setParent(this);
		}
	}
	
	@Override
	ASTElement appendChild(Object obj)
	{
		ASTElement child = ASTElement.processChild(obj, this);
		// Children are routed by parser node type, either the import list or the root object; any
		// other node is rejected.
		switch (child.getType()) {
		case QMLParser.QML_IMPORTS:
			imports = (ASTList<ASTQMLImport>)child;
			return imports;
		case QMLParser.QML_OBJECT:
			return root = (ASTQMLObject)child;
		}
		throw reportExtraChild(obj);
	}
	
	@Override
	protected void integrityCheck(boolean isStrict)
	{
		// Only checkBounds runs: super.integrityCheck is not called and isStrict has no effect
		// here.
		checkBounds();
	}
	
	@Override
	final protected boolean matches(ASTElement element)
	{
		// Any two document roots match, so a merge always pairs the whole trees.
		return element instanceof ASTQML;
	}
	
	@Override
	final protected void merge(ASTElement element)
	{
		ASTQML old = matches(element)? (ASTQML)element: null;
		mergeIdentity(old);
		
		ASTUtils.mergeElement(imports, old != null? old.getImports(): null);
		ASTUtils.mergeElement(root, old != null? old.getRootObject(): null);
	}
	
	public void resolveIdentity(ASTQML oldUnit)
	{
		assertUpdateAccess();
		// Trees from different contexts are rejected with a RuntimeException. A null oldUnit is
		// passed straight to merge, which then runs with no old counterpart.
		if (oldUnit != null && ctx != oldUnit.ctx) {
			throw new RuntimeException("Trees are not having the same context.");
		}
		merge(oldUnit);
	}
	
	@Override
	final protected void format(IFormatterContext fc)
	{
		int textStart	= 0;
		int textStop	= getContext().getText().length();
		
		ASTList<ASTQMLImport> importList	= getImports();
		ASTQMLObject		  root			= getRootObject();
		
		// With no import list, nothing is formatted, including the root object.
		if (importList == null) {
			return;
		}
		
		for (int i = 0; i < importList.size(); i++) {
			ASTQMLImport impt = importList.get(i);
			// No whitespace is allowed before the first import; each later import starts on a new
			// line after the previous one.
			if (i == 0)
				fc.resolve(textStart, impt.getStartCharIndex(), IFormatterContext.Space.NONE);
			else
				fc.resolve(importList.get(i - 1), impt, IFormatterContext.Space.NEW_LINE);
			fc.resolve(impt);
		}
		
		if (root != null) {
			if (importList.isEmpty())
				fc.resolve(textStart, root.getStartCharIndex(), IFormatterContext.Space.NONE);
			else
				fc.resolve(importList.getLast(), root, IFormatterContext.Space.NEW_LINE);
			
			fc.resolve(root);
			// The document ends with a newline after the root object.
			fc.resolve(root, textStop, IFormatterContext.Space.NEW_LINE);
		} else {
			if (importList.isEmpty())
				fc.resolve(textStart, textStop, IFormatterContext.Space.NEW_LINE);
			else
				fc.resolve(getImports().getLast(), textStop, IFormatterContext.Space.NEW_LINE);
		}
	}
	
	// return 0 for an empty QML
	private int getMaxStopIndex()
	{
		// Takes the largest stop among the imports, the root and the last extra; only the last
		// extra is consulted.
		int stop = 0;
		if (imports != null) {
			stop = imports.getStopCharIndex();
		}
		if (root != null) {
			stop = Math.max(stop, root.getStopCharIndex());
		}
		if (extras != null && !extras.isEmpty()) {
			stop = Math.max(stop, extras.getLast().getStopCharIndex());
		}
		return stop;
	}
	
	public static ASTQML parse(QMLLexer lexer, final IQMLParserContext parserContext) throws RecognitionException
	{
		ASTQML qml;
		QMLParser parser;
		// An UnclosedStringException triggers one retry after resetting lexer and context; the
		// retry sits outside the try, so a second failure propagates.
		try {
			parser = createParser(lexer, parserContext);
			qml = qmlUnit(parser);
		} catch (QMLLexer.UnclosedStringException e) {
			lexer.reset();
			parserContext.reset();
			
			parser = createParser(lexer, parserContext);
			qml = qmlUnit(parser);
		}
		
		// The tree must have been built for this parser, because the comment and error passes
		// below read tokens through the context's parser.
		if (qml.getContext().getParser() != parser) {
			throw new IllegalStateException();
		}
		
		postProcessAST(parser);
		
		for (Object obj: lexer.errors) {
			int stop;
			int start;
			RecognitionException err = (RecognitionException)obj;
			// A missing-token error gets an empty range at the inserted token's start. Any other
			// error spans its token, with the stop moved one further when err.c is not -1.
			if (err instanceof MissingTokenException) {
				MissingTokenException mte = (MissingTokenException)err;
				start = stop = ((CommonToken)mte.inserted).getStartIndex();
			} else {
				CommonToken ct = (CommonToken)err.token;
				stop = ct.getStopIndex();
				if ( err.c != -1 ) {
					stop++;
				}
				start = ct.getStartIndex();
			}
			ASTError error = new ASTError(qml.getContext(), start, stop, err);
			qml.addExtra(error, false);
		}
		
		final List<ASTError> toRemove = new ArrayList<ASTError>();
		qml.accept(new ASTVisitor.Adapter() {
			
			private ASTError prev;
			
			@Override
			public ASTVisitor.State visit(ASTError elem)
			{
				// Each error marks its parent as having an error. Merging is considered only
				// between consecutive errors of the same parent, in visit order.
				if (elem.parent != null) {
					elem.parent.setHasError();
					if (prev != null && prev.parent == elem.parent) {
						// Touching errors of the same exception class merge into the later one,
						// which takes prev's start. When a NoViableAltException is followed by an
						// error whose text is ".", prev is extended over it instead and stays prev
						// through the early return.
						if (prev.getStopCharIndex() == elem.getStartCharIndex()) {
							Class<?> c1 = prev.getError().getClass();
							Class<?> c2 = elem.getError().getClass();
							if (c1.equals(c2)) {
								elem.setStartCharIndex(prev.getStartCharIndex());
								toRemove.add(prev);
							} else if (c1.equals(NoViableAltException.class)) {
								if (c2.equals(NoViableAltException.class) || (".").equals(ASTQML.getText(elem))) {
									prev.setStopCharIndex(elem.getStopCharIndex());
									toRemove.add(elem);
									return ASTVisitor.State.CONTINUE;
								}
							}
						} else if (prev.getStopCharIndex() > elem.getStartCharIndex()) {
							int l1 = prev.getStopCharIndex() - prev.getStartCharIndex();
							int l2 = elem.getStopCharIndex() - elem.getStartCharIndex(); 
							if (l1 < l2) {
								toRemove.add(prev);
								elem.setStartCharIndex(prev.getStartCharIndex());
							} else {
								toRemove.add(elem);
								prev.setStopCharIndex(Math.max(prev.getStopCharIndex(), elem.getStopCharIndex()));
								elem = prev;
							}
						}
					}
				}
				prev = elem;
				return ASTVisitor.State.CONTINUE;
			}
		});
		// Removal happens only after the walk, so the tree is not changed while it is being
		// traversed.
		for (ASTError error: toRemove) {
			error.getParent().removeExtra(error);
		}
		return qml;
	}
	
	private static void postProcessAST(QMLParser parser)
	{
		// ids is the parser's identifier list; it decides whether the first part of a name refers
		// to a known id.
		List<Object> invalidObjects = parser.getLowerCaseObjectNames();
		if (invalidObjects.isEmpty()) {
			return;
		}
		List<String> ids = parser.getIdentifiers();
		for (Object obj: invalidObjects) {
			if (obj instanceof ASTQMLObject) {
				ASTQMLObject qmlObj = (ASTQMLObject)obj;
				
				ASTElement parent = qmlObj.getParent();
				ReadIterable<ASTExtra> extras = null;
				
				// For an object that is a named value's value inside a member list, the object ID
				// is split with splitByEOL. The split is used only if newName has parts and ends
				// with a dot, and in that case newName is flagged as an incomplete qualified name.
				if (parent instanceof ASTQMLNamedValue) {
					ASTQMLNamedValue nv = (ASTQMLNamedValue)parent;
					parent = nv.getParent();
					if (parent != null && parent.getType() == QMLParser.QML_MEMBERS) {
						@SuppressWarnings("unchecked")
						ASTList<ASTQMLMember> members = (ASTList<ASTQMLMember>)parent;
						ASTQualifiedName oldName = (ASTQualifiedName)qmlObj.getObjectID();
						ASTQualifiedName newName = oldName.splitByEOL();
						
						if (newName != null && newName.getPartNum() > 0 && newName.endsWithDot()) {
							CommonToken ct = (CommonToken)parser.input.get(newName.getStopTokenIndex());
							newName.addChildOrExtra(new ASTError(newName.getContext(), ct, "Syntax error, uncomplete qualified name"), true);
							
							qmlObj.setStartCharIndex(oldName.getStartCharIndex());
							
							int pos = members.indexOf(nv);
							// For an unnamed value, a new member is inserted at the value's old
							// position. If newName's first part is a known id, newName becomes the
							// value with type 167; otherwise it becomes the name with type 171,
							// plus a missing-value error on the following token.
							if (nv.getName() == null) {
								nv.setStartCharIndex(qmlObj.getStartCharIndex());
								
								String firstPart = newName.getPart(0);	// no need to check null
								
								ASTQMLNamedValue newNV = null;
								if (ids.contains(firstPart)) {
									newNV = new ASTQMLNamedValue(members.ctx, 167, null, newName);
								} else {
									newNV = new ASTQMLNamedValue(members.ctx, 171, newName, null);
									
									ct = (CommonToken)parser.input.get(newName.getStopTokenIndex() + 1);
									newNV.addChildOrExtra(new ASTError(members.ctx, ct, "Syntax error, missing property value"), true);
								}
								members.implAdd(pos, newNV);
							} else {
								// For a named value, newName becomes its value, and the object is
								// detached and wrapped in a new unnamed member placed right after
								// it.
								nv.implSetValue(newName);
								nv.setStopCharIndex(newName.getStopCharIndex());
								
								qmlObj.parent = null;
								
								ASTQMLNamedValue newNV = new ASTQMLNamedValue(members.ctx, 167, null, qmlObj);
								members.implAdd(pos + 1, newNV);
							}
							extras = oldName.getExtras();
						}
					}
				} else if (parent instanceof ASTQMLProperty) {
					// The property case mirrors the named-value case: newName becomes the property
					// value, and the object moves into a new member after the property.
					ASTQMLProperty prop = (ASTQMLProperty)parent;
					parent = prop.getParent();
					if (parent != null && parent.getType() == QMLParser.QML_MEMBERS) {
						@SuppressWarnings("unchecked")
						ASTList<ASTQMLMember> members = (ASTList<ASTQMLMember>)parent;
						ASTQualifiedName oldName = (ASTQualifiedName)qmlObj.getObjectID();
						ASTQualifiedName newName = oldName.splitByEOL();
						
						if (newName != null && newName.getPartNum() > 0 && newName.endsWithDot()) {
							CommonToken ct = (CommonToken)parser.input.get(newName.getStopTokenIndex());
							newName.addChildOrExtra(new ASTError(newName.getContext(), ct, "Syntax error, uncomplete qualified name"), true);
							
							qmlObj.setStartCharIndex(oldName.getStartCharIndex());
							
							int pos = members.indexOf(prop);
							prop.implSetPropertyValue(newName);
							prop.setStopCharIndex(newName.getStopCharIndex());
							
							qmlObj.parent = null;
							
							ASTQMLNamedValue newNV = new ASTQMLNamedValue(members.ctx, 167, null, qmlObj);
							members.implAdd(pos + 1, newNV);
						}
					}
				}
				// Extras are set only in the named-value branch; they are refitted from last to
				// first.
				if (extras != null) {
					for (int i=0, extraNum = extras.size(); i<extraNum; i++) {
						extras.get(extraNum - i - 1).fitInTree();
					}
				}
			} else {
				ASTQMLNamedValue nv = (ASTQMLNamedValue)obj;
				ASTName name = nv.getName();
				// A named value with a qualified name whose first part is a known id is replaced
				// in place by an unnamed member wrapping that name.
				if (nv.getType() == QMLParser.QML_NAMED_VALUE) {
					if (name != null && !name.isSimple() && name.getPartNum() > 0) {
						String firstPart = name.getPart(0);	// may be null in case of an error
						if (firstPart != null && ids.contains(firstPart)) {
							@SuppressWarnings("unchecked")
							ASTList<ASTQMLMember> members = (ASTList<ASTQMLMember>)nv.getParent();
							name.parent = null;
							
							ASTQMLNamedValue newNV = new ASTQMLNamedValue(members.ctx, 167, null, name);
							members.implSet(members.indexOf(nv), newNV);
							nv.parent = null;
						}
					}
				}
			}
		}
	}
	
	private static QMLParser createParser(QMLLexer lexer, final IQMLParserContext parserContext) throws RecognitionException
	{
		// The tree adaptor is what makes the parser produce AST nodes bound to parserContext.
		QMLParser parser = new QMLParser(new QMLParser.ModifiableTokenStream(lexer));
		parser.setTreeAdaptor(new QMLTreeAdaptor(parserContext, parser));
		return parser;
	}
	
	public static ASTQML qmlUnit(QMLParser parser) throws RecognitionException
	{
		ASTQML qml = (ASTQML)parser.qmlUnit(false).getTree();
		qml.addComments();
		return qml;
	}
	
	private void addComments()
	{
		QMLParser parser = getContext().getParser();
		int tokenNum = parser.input.size();
		final List<ASTError> errors = new ArrayList<ASTError>(4);
		boolean errorsInitilized = false;
		// Error nodes are collected lazily, by one walk that runs only when the first comment
		// token is found.
		for (int i=0; i<tokenNum; i++) {
			Token t = parser.input.get(i);
			int type = t.getType();
			if (type == QMLParser.SingleLineComment || type == QMLParser.MultiLineComment) {
				if (!errorsInitilized) {
					accept(new ASTVisitor.Adapter() {
						public ASTVisitor.State visit(ASTError element) {
							errors.add(element);
							return ASTVisitor.State.CONTINUE;
						};
					});
					errorsInitilized = true;
				}
				CommonToken ct = (CommonToken)t;
				final int tokenStart = ct.getStartIndex();
				final int tokenStop = ct.getStopIndex();
				// comments lying inside an error range are not added to the tree
				boolean insideError = false;
				for (ASTError error: errors) {
					if (error.getStartCharIndex() <= tokenStart && error.getStopCharIndex() >= tokenStop) {
						insideError = true;
						break;
					}
				}
				// A comment that lies entirely within an error's range is not added to the tree.
				if (insideError) {
					continue;
				}
				ASTComment cm = new ASTComment(getContext(), ct, type == QMLParser.SingleLineComment);
				// A comment at offset 0 is attached directly to the document node.
				if (tokenStart == 0) {
					addChildOrExtra(cm, false);
					continue;
				}
				ASTElement[] found = new ASTElement[1];
				// Looks for the enclosing element that starts latest, with ties going to the
				// element visited later, and skips elements with negative positions. The walk
				// aborts at the first element starting at or after the comment.
				accept(new ASTVisitor.Adapter() {
					public ASTVisitor.State visit(ASTElement element) {
						int start = element.getStartCharIndex();
						int stop = element.getStopCharIndex();
						if (start < 0 || stop < 0) {
							return ASTVisitor.State.CONTINUE;
						}
						if (start <= tokenStart && stop >= tokenStop) {
							if (found[0] == null || found[0].getStartCharIndex() <= start) {
								found[0] = element;
							}
						}
						return start < tokenStart? ASTVisitor.State.CONTINUE: ASTVisitor.State.ABORT;
					};
				});
				// A comment that no element encloses falls back to the document node.
				if (found[0] != null) {
					found[0].addChildOrExtra(cm, false);
				} else {
					addChildOrExtra(cm, false);
				}
			}
		}
	}
}
