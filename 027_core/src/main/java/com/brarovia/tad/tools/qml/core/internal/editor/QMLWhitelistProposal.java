/*
 * Offers a quick fix on a QML problem annotation that, when applied, adds the annotation's source
 * identifier to the owning project's symbol whitelist instead of editing the text. The document
 * passed to apply is ignored; the only effect is on the project's QML preferences, looked up
 * through the preference manager. The info popup is HTML built with the same stylesheet as the
 * document hover, and no selection or context information is supplied.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.QMLPreferenceManager;
import com.brarovia.tad.tools.qml.core.QMLProjectPreferences;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLDocumentHover;
import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IFileEditorInput;

public class QMLWhitelistProposal implements ICompletionProposal {
	
	/**
	 * Supplies both the identifier to whitelist and the editor input used to locate the project.
	 */
	private QMLDocumentProvider.ProblemAnnotation annotation;
	
	public QMLWhitelistProposal(QMLDocumentProvider.ProblemAnnotation annotation) {
		super();
		this.annotation = annotation;
	}

	@Override
	public void apply(IDocument source) {
		// The annotation's source is the symbol name that gets whitelisted.
		String identifier = annotation.getSource();
		Object documentInput = annotation.getDocumentInput();
		// Without document input there is no project to resolve, so applying silently does
		// nothing; a non-null input that is not an IFileEditorInput fails the cast with a
		// ClassCastException.
		if (documentInput != null) {
			// Find out the preference file
			IFile ifile = ((IFileEditorInput)documentInput).getFile();
			IProject project = ifile.getProject();
			
			// Add the identifier to the whitelist
			QMLProjectPreferences preferences = QMLPreferenceManager.getInstance().getPreferences(project);
			// Whitelisting is stored per project, so the same identifier stays flagged in other
			// projects.
			preferences.addSymbolWhitelisting(identifier);
		}
	}

	@Override
	public Point getSelection(IDocument document) {
		// Returning null tells content assist not to move the caret or selection after applying.
		return null;
	}

	@Override
	public String getAdditionalProposalInfo() {
		StringBuffer sb = new StringBuffer();
		// Using the hover stylesheet makes this popup look like the hover text.
		HTMLPrinter.insertPageProlog(sb, 0, QMLDocumentHover.STYLESHEET);
		sb.append("Add the QML identifier to the whitelist so that no more annotation is shown on the ruler column.<br/><br/>" +
				"To edit/remove whitelisted identifiers, select the project on the 'Project Explorer', right click and select 'Properties'. "
				+ "Select 'QML' on the left pane to open QML property page.");
		return sb.toString();
	}

	@Override
	public String getDisplayString() {
		return "Add to whitelist";
	}

	@Override
	public Image getImage() {
		// The icon is resolved by path relative to the plugin.
		return QMLCorePlugin.getImage("icons/add_whitelist.gif");
	}

	@Override
	public IContextInformation getContextInformation() {
		return null;
	}
}
