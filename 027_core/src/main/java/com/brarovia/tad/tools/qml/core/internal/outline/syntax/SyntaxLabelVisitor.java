package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTParameter;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLAnimation;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

/**
 * Builds the syntax outline's label of the element it is first handed, such as
 * "import bb.cascades 1.0", "Page - mainPage", "property int count", "clicked(x, y)"; the element's
 * children are not visited.
 */
public class SyntaxLabelVisitor extends ASTVisitor.Adapter {

	/**
	 * Null until the first visited element sets it.
	 */
	private String label;

	public String getLabel() {
		return label;
	}

	private State done(String text) {
		label = text;
		// Aborting stops the walk, so only the first element handed over is labelled.
		return State.ABORT;
	}

	@Override
	public State visit(ASTElement element) {
		// Fallback for element kinds without their own visit. It keeps an earlier label instead of
		// replacing it.
		return label != null ? State.ABORT : done(ASTElement.getText(element));
	}

	@Override
	public State visit(ASTQML node) {
		return done("QML"); //$NON-NLS-1$
	}

	@Override
	public State visit(ASTQMLImport node) {
		StringBuilder sb = new StringBuilder(ASTQMLImport.TOKEN_IMPORT).append(' ').append(node.getPathAsString());
		ASTQMLVersion version = node.getVersion();
		// The version is left out when missing or when the major is undefined, and a minor is
		// printed only after a major, as in "import bb.cascades 1.0 as bb".
		if (version != null && version.getMajor() != ASTQMLVersion.UNDEFINED) {
			sb.append(' ').append(version.getMajor());
			if (version.getMinor() != ASTQMLVersion.UNDEFINED) {
				sb.append('.').append(version.getMinor());
			}
		}
		if (node.getAs() != null) {
			sb.append(' ').append(ASTQMLImport.TOKEN_AS).append(' ').append(node.getAs().getID());
		}
		return done(sb.toString());
	}

	@Override
	public State visit(ASTQMLObject node) {
		String type = name(node.getObjectID());
		ASTQMLNamedValue id = node.getNamedValue("id"); //$NON-NLS-1$
		// The id is shown only when its value is a plain name. Otherwise the label is just the
		// type, such as "Page".
		String idText = id != null && id.getValue() instanceof ASTName ? ((ASTName) id.getValue()).getID() : null;
		return done(idText != null ? type + " - " + idText : type); //$NON-NLS-1$
	}

	@Override
	public State visit(ASTQMLProperty node) {
		StringBuilder sb = new StringBuilder(ASTQMLProperty.TOKEN_PROPERTY);
		// Without a type the label reads "property count".
		if (node.getPropertyType() != null) {
			sb.append(' ').append(node.getPropertyType().getID());
		}
		return done(sb.append(' ').append(name(node.getPropertyName())).toString());
	}

	@Override
	public State visit(ASTQMLAnimation node) {
		return done(name(node.getAnimationType()) + " on " + name(node.getPropertyName())); //$NON-NLS-1$
	}

	@Override
	public State visit(ASTQMLFunction node) {
		StringBuilder sb = new StringBuilder(name(node.getName())).append('(');
		ASTList<ASTSimpleName> parameters = node.getParameterList();
		// A missing parameter list gives "name()".
		for (int i = 0; parameters != null && i < parameters.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(parameters.get(i).getID()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return done(sb.append(')').toString());
	}

	@Override
	public State visit(ASTQMLSignal node) {
		StringBuilder sb = new StringBuilder(name(node.getName())).append('(');
		ASTList<ASTParameter> parameters = node.getParameters();
		for (int i = 0; parameters != null && i < parameters.size(); i++) {
			ASTParameter parameter = parameters.get(i);
			sb.append(i > 0 ? ", " : ""); //$NON-NLS-1$ //$NON-NLS-2$
			// Untyped parameters print their name only, as in "clicked(int x, y)".
			if (parameter.getParamType() != null) {
				sb.append(parameter.getParamType().getID()).append(' ');
			}
			sb.append(name(parameter.getParamName()));
		}
		return done(sb.append(')').toString());
	}

	private static String name(ASTName name) {
		// Missing names print as empty text.
		return name != null ? name.getID() : ""; //$NON-NLS-1$
	}
}
