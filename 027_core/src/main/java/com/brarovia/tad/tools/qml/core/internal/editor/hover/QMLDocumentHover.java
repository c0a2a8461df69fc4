/*
 * Shows HTML documentation for the QML element at the hover offset. getHoverInfo2 finds the
 * editor's model context for the viewer and has HoverInfoBuilder resolve the text on the display
 * thread. The two control creators are built lazily and then cached. The hover control hands
 * enrichment off to the presenter control, which adds a tool bar. Both fall back to a plain
 * information control when no browser widget is available.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.text.AbstractReusableInformationControlCreator;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;

public class QMLDocumentHover extends DefaultQMLEditorHover {

	private IInformationControlCreator presenterCreator;
	private IInformationControlCreator hoverCreator;

	/**
	 * Empty constructor
	 */
	public QMLDocumentHover() {
		super();
	}

	/*
	 * @see ITextHover#getHoverInfo(ITextViewer, IRegion)
	 */
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		// Delegates to getHoverInfo2 so both entry points produce the same text; a null result
		// stays null instead of becoming a string.
		Object info = getHoverInfo2(textViewer, hoverRegion);
		return info != null ? info.toString() : null;
	}

	/*
	 * @see ITextHoverExtension2#getHoverInfo2(ITextViewer, IRegion)
	 */
	@Override
	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		// Only the start of the region is used and its length is ignored, so the element is looked
		// up at this single offset.
		final int caretOffset = hoverRegion.getOffset();
		final IQMLModelContext context = QMLEditor.getContextFor(textViewer);
		// A one-element array lets the anonymous Runnable write the result. Starting with an empty
		// string means a viewer with no QML context gets empty text rather than null, while
		// resolve itself can still return null.
		final String[] result = { "" };
		if (context != null) {
			// resolve the hover on the UI thread
			textViewer.getTextWidget().getDisplay()
				.syncExec(new Runnable() {
					@Override
					public void run() {
						// syncExec blocks the calling thread until this runs on the display
						// thread, so result[0] is already set when the return below reads it.
						result[0] = HoverInfoBuilder.resolve(context, caretOffset);
					}
				});
		}
		return result[0];
	}

	/*
	 * @see IQMLEditorHover#getID()
	 */
	public String getID() {
		return "com.brarovia.tad.tools.qml.core.QMLDocumentHover";
	}

	/*
	 * Creates the control used to present the hover information with a tool bar.
	 */
	public IInformationControlCreator getInformationPresenterControlCreator() {
		// Created on first request and reused for every later hover.
		if (presenterCreator == null) {
			presenterCreator = new AbstractReusableInformationControlCreator() {
				protected IInformationControl doCreateInformationControl(Shell parent) {
					if (BrowserInformationControl.isAvailable(parent)) {
						// The tool bar manager is handed to the control and updated only after the
						// control exists; this gives the enriched presenter its tool bar.
						ToolBarManager tbm = new ToolBarManager(SWT.FLAT);
						BrowserInformationControl iControl = new BrowserInformationControl(parent, "Dialog", tbm);
						tbm.update(true);
						return iControl;
					} else {
						return new DefaultInformationControl(parent, true);
					}
				}
			};
		}
		return presenterCreator;
	}

	/*
	 * @see ITextHoverExtension#getHoverControlCreator()
	 */
	public IInformationControlCreator getHoverControlCreator() {
		if (hoverCreator == null) {
			hoverCreator = new AbstractReusableInformationControlCreator() {
				protected IInformationControl doCreateInformationControl(Shell parent) {
					// Affordance text shown in the status field at the bottom of the hover.
					String statusFieldText = EditorsUI.getTooltipAffordanceString();
					if (BrowserInformationControl.isAvailable(parent)) {
						return new BrowserInformationControl(parent, "Dialog", statusFieldText) {
							// Overridden so that enriching the hover opens the tool bar presenter
							// built by this class's getInformationPresenterControlCreator.
							public IInformationControlCreator getInformationPresenterControlCreator() {
								return QMLDocumentHover.this.getInformationPresenterControlCreator();
							}
						};
					} else {
						// Fallback when no browser widget is available; it keeps the same status
						// field text.
						return new DefaultInformationControl(parent, statusFieldText);
					}
				}
			};
		}
		return hoverCreator;
	}

}
