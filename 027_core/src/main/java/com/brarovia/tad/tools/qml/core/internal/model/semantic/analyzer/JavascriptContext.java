/*
 * Resolves and proposes the names visible from a JavaScript fragment of a QML document. It starts
 * at jsRoot and looks outward through the fragment's AST ancestors. One private visit serves both
 * roles: with a null handler it compares the requested name part and returns on the first hit, and
 * with a handler it inserts every candidate as a completion and returns null. Candidates come in a
 * fixed order: parameters of the signal handled by the enclosing named value, then parameters of
 * enclosing functions from the innermost outward, then variables declared in enclosing blocks,
 * which are only proposed and never resolved.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatementExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclaration;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.ast.ReadIterable;

/**
 * Semantic Analyzer context for JavaScript.
 *
 */
final class JavascriptContext extends ResolutionContext {
	/**
	 * AST node the fragment starts from; every lookup in visit walks the ancestors of this node.
	 */
	private final ASTElement jsRoot;

	JavascriptContext(QMLSemantics semantics, ASTElement jsRoot) {
		super(semantics);
		this.jsRoot = jsRoot;
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		// Passes no handler, so visit runs in resolve mode and stops at the first parameter whose
		// name equals the part.
		return visit(name, partIndex, null, null, true);
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {
		// Proposal mode: the name is null, so id stays null and is never compared; parts and
		// isNameOnly are not used here.
		visit(null, 0, handler, filter, isInCode);
	}

	private SemanticInfo visit(ASTName name, int partIndex, ASTAssistHandler handler, SemanticAnalyzer.Filter filter,
			boolean isInCode) {
		// 171: QML named value node type
		ASTQMLNamedValue nv = (ASTQMLNamedValue) ASTElement.getParent(jsRoot, 171);
		String id = name != null ? name.getPart(partIndex) : null;
		if (nv != null) {
			// parameters of the signal handled by the enclosing named value
			final ASTQMLObject qmlObject = (ASTQMLObject) ASTElement.getParent(nv, 174);
			IComponentInfo componentInfo = semantics.getComponentInfo(qmlObject);
			if (componentInfo != null) {
				ASTName nvName = nv.getName();
				if (nvName != null) {
					final String nvId = nvName.getID();
					for (ISignalInfo signalInfo : componentInfo.getSignalInfoList()) {
						final String qmlName = signalInfo.getQMLName();
						if (nvId.equals(qmlName)) {
							for (String param : signalInfo.getQMLFunctionParameterList()) {
								if (param == null || param.isEmpty()) {
									continue;
								}
								// Parameter entries may carry a type before the name, and only the
								// text after the first space is kept: "int count" gives idx 3 and
								// then "count". An entry with no space, or one starting with a
								// space (idx 0), is used as is.
								final int idx = param.indexOf(' ');
								if (idx > 0) {
									param = param.substring(idx + 1);
								}
								if (handler != null) {
									handler.insertAsWord(param, null, null, handler.getKeywordImage(),
											QMLCompletionProposal.Relevance.JS_VAR,
											QMLCompletionProposal.getInfoProvider(signalInfo));
								} else if (id.equals(param)) {
									return new FunctionParameterSemanticInfo(semantics, name);
								}
							}
							// Only the first signal whose QML name matches is used.
							break;
						}
					}
				}
			}
		}
		// walk up through enclosing functions (99) and QML functions (160)
		ASTElement current = jsRoot;
		do {
			ASTElement previous = current;
			// Each round climbs from the last function found. A kind-99 ancestor is taken whenever
			// one exists, even if a kind-160 one is nearer, and kind 160 is looked for only when
			// there is none. Inner parameters are therefore met, and in resolve mode returned,
			// before outer ones with the same name.
			current = ASTElement.getParent(previous, 99);
			if (current != null) {
				final ASTList<ASTSimpleName> params = ((ASTFunction) current).getParameterList();
				if (params != null) {
					for (ASTSimpleName param : params) {
						if (handler != null) {
							handler.insertAsWord(param.getID(), null, null, handler.getKeywordImage(),
									QMLCompletionProposal.Relevance.JS_VAR, null);
						} else if (id.equals(param.getID())) {
							return new FunctionParameterSemanticInfo(semantics, param);
						}
					}
				}
			} else if ((current = ASTElement.getParent(previous, 160)) != null) {
				final ASTList<ASTSimpleName> params = ((ASTQMLFunction) current).getParameterList();
				if (params != null) {
					for (ASTSimpleName param : params) {
						if (handler != null) {
							handler.insertAsWord(param.getID(), null, null, handler.getKeywordImage(),
									QMLCompletionProposal.Relevance.JS_VAR, null);
						} else if (id.equals(param.getID())) {
							return new FunctionParameterSemanticInfo(semantics, param);
						}
					}
				}
			}
		} while (current != null);
		// Scans the declarations of jsRoot and of each ancestor reached by getParent with kind 12.
		// insertBlockVars acts only when a handler is given, so in resolve mode this pass finds
		// nothing and the method returns null.
		ASTElement previous;
		current = this.jsRoot;
		do {
			insertBlockVars(current, handler, filter);
			previous = current;
		} while ((current = ASTElement.getParent(previous, 12)) != null);
		return null;
	}

	private void insertBlockVars(ASTElement e, ASTAssistHandler handler, SemanticAnalyzer.Filter filter) {
		// be becomes the block whose statements are read, and the empty branches only assign it
		// through their conditions: the node itself, the block wrapped by a statement expression,
		// or a QML function's body.
		ASTElement be = e;
		if (handler != null) {
			if (e instanceof ASTBlock) {
			} else if (e instanceof ASTStatementExpression
					&& (be = ((ASTStatementExpression) e).getStatement()) instanceof ASTBlock) {
			} else if (e instanceof ASTQMLFunction && (be = ((ASTQMLFunction) e).getBody()) != null) {
			} else {
				return;
			}
			ReadIterable<ASTStatement> stmts = ((ASTBlock) be).getStatements();
			for (ASTStatement stmt : stmts) {
				// Every variable of a declaration in the block is proposed, whether it appears
				// before or after the cursor.
				if ((Object) stmt instanceof ASTVarDeclaration) {
					ReadIterable<ASTVarDeclarationFragment> vars = ((ASTVarDeclaration) (Object) stmt).getVariables();
					for (ASTVarDeclarationFragment var : vars) {
						if (var.getVariableName() != null) {
							handler.insertAsWord(var.getVariableName().getID(), null, null, handler.getVarImage(),
									QMLCompletionProposal.Relevance.JS_VAR, null);
						}
					}
				} else {
					// A statement that spans the cursor may hold a nested block, and that block's
					// variables are added by recursing into it.
					if (ASTUtils.isInElemRange(stmt, handler.getCurrentIndex())) {
						ASTBlock blk = getNextBlock((ASTBlock) be,
								ASTUtils.getElementAtIndex(stmt, handler.getCurrentIndex()));
						if (blk != null) {
							insertBlockVars(blk, handler, filter);
						}
					}
				}
			}
		}
	}

	/**
	 * Climbs from element toward parentBlock by recursing on getParent. The parent chain is tried
	 * before element itself, so of the blocks on the path that still pass isElemIncluded the
	 * outermost is returned, or null if element is not included. insertBlockVars recursing into
	 * that block then descends one block level at a time.
	 */
	private ASTBlock getNextBlock(ASTBlock parentBlock, ASTElement element) {
		ASTBlock nblk;
		if (ASTUtils.isElemIncluded(parentBlock, element)) {
			nblk = getNextBlock(parentBlock, element.getParent());
			if (nblk == null && (element instanceof ASTBlock)) {
				nblk = (ASTBlock) element;
			}
		} else {
			nblk = null;
		}
		return nblk;
	}
}
