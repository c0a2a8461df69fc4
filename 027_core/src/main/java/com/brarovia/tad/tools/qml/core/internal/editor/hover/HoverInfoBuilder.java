package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ICustomComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.internal.text.html.HTMLPrinter;

public class HoverInfoBuilder {

	/**
	 * Resolve the type and documentation of an ASTElement.
	 * 
	 * @param context
	 * @param caretOffset
	 * @return Documentation html for hover.
	 */
	public static String resolve(final IQMLModelContext context, final int caretOffset) {
		// The AST lookup and semantic analysis run inside the context's read-sync access, so the
		// compilation unit is read under that access. With no compilation unit there is no hover
		// (null).
		return context.readInSyncAccess(new Callable<String>() {
			public String call() {
				ASTQML qml = context.getCompilationUnit();
				if (qml != null) {
					ASTElement element = ASTUtils.getElementAtIndex(qml, caretOffset);
					return resolveHoverInfo(context, element);
				}
				return null;
			}
		});
	}

	/**
	 * Returns documentation data from the model location and display info for the element.
	 * 
	 * @param context
	 * @param element
	 * 
	 * @return Html data containing documentation for the specified element.
	 */
	private static String resolveHoverInfo(final IQMLModelContext context, ASTElement element) {
		if (!context.getInputFile().isResource()) {
			// Don't attempt to resolve info for qml files outside a project.
			return null;
		}
		// Each lookup step may yield null; any null along the chain means no hover text is
		// produced.
		ISemanticAnalyzes semAnalyz = context.getSemanticAnalyzes();
		if (semAnalyz != null) {
			ISemanticAnalyzes.IElementSemantics semantics = semAnalyz.getElementSemantics(element);
			if (semantics != null) {
				IAtomInfo modelInfo = semantics.getModelElementInfo();
				if (modelInfo != null) {
					String type = getElementType(modelInfo);
					String location = null;
					// Display the location the asset was defined.
					if (modelInfo instanceof IComponentInfo) {
						IComponentInfo compInfo = (IComponentInfo) modelInfo;
						if (ASTElement.isName(element) && compInfo.isCustomComponent()) {
							// The type label was computed before this swap, so it still names the
							// original element's kind. The description and location come from the
							// first super component entry instead.
							if (!((ICustomComponentInfo) compInfo).getComponentName().equals(((ASTName) element).getID())) {
								// this is the base component of a super component. The info should come from the super component.
								modelInfo = compInfo = (IComponentInfo) compInfo.getSuperComponentInfoList().get(0);
							}
						}
						IAssetLocation assetLocation = compInfo.getAssetLocation();
						// A location is shown only for assets defined in a QML file, made relative
						// to the project. For example, /ws/app/assets/Foo.qml in project /ws/app
						// shows as assets/Foo.qml.
						if (assetLocation.getAssetType() == IAssetLocation.Type.QML_FILE) {
							IPath projectPath = context.getInputFile().getProject().getLocation();
							location = assetLocation.getFile().getLocation().makeRelativeTo(projectPath).toString();
						}
					}
					return createText(type, modelInfo.getDisplayDesc(), location);
				}
			}
		}
		return null;
	}

	/**
	 * Resolves the kind of the model info and returns a user-friendly string
	 * representation of the kind.
	 * 
	 * @param modelInfo model info to be processed.
	 * 
	 * @return string representation of the kind.
	 */
	private static String getElementType(IAtomInfo modelInfo) {
		String type;
		IAtomInfo.Kind kind = modelInfo.getKind();
		switch (kind) {
			case CONTEXT_PROPERTY_INFO:		type = "Context Property"; break;
			case CONTEXT_INVOKABLE_INFO:	type = "Context Invokable"; break;
			case ATTACHED_PROPERTY_INFO:	type = "Attached Property"; break;
			case COMPONENT_INFO:			type = "Object"; break;
			case PROPERTY_INFO:				type = "Property"; break;
			case SIGNAL_INFO:				type = "Signal"; break;
			case INVOKABLE_INFO:			type = "Invokable"; break;
			case ENUM_INFO:					type = "Enum"; break;
			case ENUM_VALUE_INFO:			type = "Enum Value"; break;
			case SLOT_INFO:					type = "Slot"; break;
			// Kinds not listed above use the element's own display name as the type label.
			default:						type = modelInfo.getDisplayDesc().getDisplayName(); break;
		}
		return type;
	}

	/**
	 * Create a text hover for an element.
	 * 
	 * @param type the displayed kind of the element
	 * @param displayDesc the name and descriptions of the element
	 * @param location the project relative location of the element, or null
	 * @return the hover text
	 */
	private static String createText(String type, IDisplayDesc displayDesc, String location) {
		StringBuffer sb = new StringBuffer();
		HTMLPrinter.insertPageProlog(sb, 0, QMLDocumentHover.STYLESHEET);

		// Element type and name.
		if (location != null) {
			sb.append("<p>").append(type).append(": <b>").append(displayDesc.getDisplayName()).append("</b> (").append(location).append(")").append("</p>");;
		} else {
			sb.append("<p>").append(type).append(": <b>").append(displayDesc.getDisplayName()).append("</b>").append("</p>");
		}

		// short description
		String shortDesc = displayDesc.getShortDesc();
		// Missing descriptions are left out. An empty paragraph before each one acts as a spacer.
		if (shortDesc != null) {
			sb.append("<p></p>");
			sb.append("<p>").append(shortDesc).append("</p>");
		}

		// long description
		String longDesc = displayDesc.getLongDesc();
		if (longDesc != null) {
			sb.append("<p></p>");
			sb.append("<p>").append(longDesc).append("</p>");
		}

		return sb.toString();
	}

}
