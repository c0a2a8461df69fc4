package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLEditorHover;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;

/**
 * Base of the QML editor hovers: the hovered region is the identifier (dotted names included) under
 * the mouse, and the HTML the hovers produce uses {@link #STYLESHEET}.
 */
public abstract class DefaultQMLEditorHover implements IQMLEditorHover {

	/** The style of the hover HTML. */
	public static final String STYLESHEET = "html { font-family: sans-serif; font-size: 9pt; }" //$NON-NLS-1$
			+ " body { margin: 3px; overflow: auto; } p { margin-top: 0; margin-bottom: 4px; }" //$NON-NLS-1$
			+ " pre, code { font-family: monospace; }"; //$NON-NLS-1$

	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		IDocument document = textViewer.getDocument();
		if (document == null) {
			return null;
		}
		try {
			int start = offset;
			// Extends over identifier characters and dots on both sides, so hovering anywhere in
			// "parent.width" gives the whole name. On whitespace the region is empty.
			while (start > 0 && isNamePart(document.getChar(start - 1))) {
				start--;
			}
			int end = offset;
			while (end < document.getLength() && isNamePart(document.getChar(end))) {
				end++;
			}
			return new Region(start, end - start);
		} catch (BadLocationException e) {
			// An offset outside the document gives an empty region there.
			return new Region(offset, 0);
		}
	}

	private static boolean isNamePart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '.';
	}
}
