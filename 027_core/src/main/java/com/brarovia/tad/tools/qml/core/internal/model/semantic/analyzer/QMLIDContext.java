/*
 * Resolves names against the ids declared in one QML document and offers those ids as completions.
 * Each id is mapped to the object whose binding declares it. The map is built once, on first use,
 * by walking the whole AST, and resolve, addProposals and getObjectOrNullByID all read it. For a
 * dotted name whose first part is an id, resolution of later parts is passed on to that object's
 * own context.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.HashMap;
import java.util.Map;

public final class QMLIDContext extends ResolutionContext {
	private final ASTQML qml;
	/**
	 * Stays null until the first getNamedObjects call. All access goes through that synchronized
	 * getter, so the map is built only once.
	 */
	private Map<String, ASTQMLObject> namedObjects = null;

	QMLIDContext(QMLSemantics semantics, ASTQML qml) {
		super(semantics);
		this.qml = qml;
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		String part = name.getPart(partIndex);
		// A part that matches an id resolves to that object as REF_ID, whatever partIndex is.
		ASTQMLObject qmlObj = getNamedObjects().get(part);
		if (qmlObj != null) {
			return new QMLObjectSemanticInfo(semantics, qmlObj, SemanticInfo.Kind.REF_ID);
		}
		// For a later part that is not itself an id, as in "button.width" with partIndex 1, part 0
		// "button" is looked up instead. The lookup of "width" is then handed to that object's
		// QMLObjectContext.
		if (partIndex > 0) {
			qmlObj = getNamedObjects().get(name.getPart(0));
			if (qmlObj != null) {
				ResolutionContext rc = new QMLObjectSemanticInfo(semantics, qmlObj, SemanticInfo.Kind.REF_ID);
				return rc.resolve(name, partIndex);
			}
		}

		// Null when neither the part nor the first part is a known id.
		return null;
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {

		for (String id : getNamedObjects().keySet()) {
			// A null filter accepts every id.
			if (filter == null || filter.accept(id)) {
				handler.insertAsWord(id, null, null, handler.getKeywordImage(), QMLCompletionProposal.Relevance.ID,
						null);
			}
		}
	}

	public ASTQMLObject getObjectOrNullByID(String id) {
		return getNamedObjects().get(id);
	}

	// Lazily collects all objects declaring an "id" in the document.
	private synchronized Map<String, ASTQMLObject> getNamedObjects() {
		if (namedObjects == null) {
			// Ids are unique map keys, so a duplicate id overwrites the earlier entry and the one
			// visited last wins.
			namedObjects = new HashMap<String, ASTQMLObject>();
			qml.accept(new ASTVisitor.Adapter() {
				@Override
				public ASTVisitor.State visit(ASTQMLNamedValue nv) {
					ASTName name = nv.getName();
					if (name != null && "id".equals(name.getID())) {
						ASTExpression value = nv.getValue();
						if (value != null) {
							String objId = null;
							switch (value.getType()) {
							case QMLParser.QML_ID:
							case QMLParser.QML_QUALIFIED_NAME:
								ASTName valueName = (ASTName) value;
								// An identifier value that the types context resolves as a type is
								// not taken as an id. Only unresolved names and string values
								// become ids.
								if (semantics.getTypesContext().resolve(valueName, 0) == null) {
									objId = valueName.getID();
								}
								break;
							case QMLParser.QML_STRING:
								objId = ((ASTString) value).getValue();
								break;
							}
							if (objId != null) {
								// A binding with no enclosing object from this lookup is ignored.
								ASTQMLObject qmlObj = (ASTQMLObject) ASTElement.getParent(nv, 174);
								if (qmlObj != null) {
									namedObjects.put(objId, qmlObj);
								}
							}
						}
					}
					// Returning CONTINUE keeps the walk going into nested objects, so ids at any
					// depth are collected.
					return ASTVisitor.State.CONTINUE;
				}
			});
		}
		return namedObjects;
	}
}
