/*
 * A bordered single-line text that shows a faded "Filter..." hint in a plain font while it is
 * empty and unfocused. It reports edits and traversal keys to an ISearchForListener. Two flags
 * coordinate this: searchForTextExist marks that the widget holds the hint, and
 * allowTextModifiedEvents mutes modify notifications while the panel sets the text itself. Losing
 * focus installs the hint, gaining focus removes it, and Escape clears the input.
 */
package com.brarovia.tad.tools.qml.core.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A search text panel that shows a faded hint while empty. Notifies when the text is modified.
 */
public final class SearchForPanel extends Composite {
	private final ISearchForListener listener;
	private final Text text;
	private final Color fadedTextColor;
	private final Font fadedTextFont;
	private boolean allowTextModifiedEvents = true;
	/**
	 * True while the widget shows the hint, so its content is not user input.
	 */
	private boolean searchForTextExist = false;

	public SearchForPanel(Composite parent, final ISearchForListener listener) {
		super(parent, SWT.NONE);
		this.listener = listener;
		FillLayout layout = new FillLayout();
		layout.marginHeight = 3;
		layout.marginWidth = 3;
		setLayout(layout);
		text = new Text(this, SWT.SINGLE | SWT.BORDER);
		
		ModifyListener modify = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (allowTextModifiedEvents) {
					notifySearchForTextModifiedListener();
				}
			}
		};
		
		text.addModifyListener(modify);
		text.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				notifyFocusGained();
			}

			@Override
			public void focusLost(FocusEvent e) {
				notifyFocusLost();
			}
		});
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Setting doit to false keeps the Escape key from being processed further.
				if (e.keyCode == SWT.ESC) {
					clearSearchFor();
					e.doit = false;
				}
			}
		});
		
		text.addTraverseListener(new TraverseListener() {			
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Fired for every traversal key, whatever its detail, so Return and Tab alike
				// confirm.
				listener.notifySearchForConfirmed();
			}
		});

		this.fadedTextColor = SWTUtil.getFadedTextColor(text);

		FontData fontData = text.getFont().getFontData()[0];
		// Style 0 is SWT.NORMAL: same face and height, no bold or italic.
		this.fadedTextFont = new Font(text.getDisplay(), new FontData(fontData.getName(), fontData
				.getHeight(), 0));
		// The faded font was created by this panel and is released with it, also when its parent
		// is disposed, which does not call dispose() on the panel. The color is a system color
		// and is not disposed.
		addDisposeListener(e -> fadedTextFont.dispose());
		// The text starts empty, so the panel opens showing the hint.
		notifyFocusLost();
	}

	public void clearSearchFor() {
		clearSearchFor(true);
	}

	public void clearSearchFor(boolean notify) {
		// Only clear if the faded hint is not shown.
		if (!searchForTextExist) {
			String value = text.getText();
			if (!TypeUtil.isEmptyOrNull(value)) {
				// Cleared silently, then at most one notification with the empty search text; an
				// unfocused field gets the hint back.
				setTextNoNotify("");
				if (notify) {
					notifySearchForTextModifiedListener();
				}
			}
			if (!text.isFocusControl()) {
				notifyFocusLost();
			}
		}
	}

	public String getSearchFor() {
		// The hint is never reported as search text.
		return searchForTextExist ? "" : text.getText();
	}

	private void notifySearchForTextModifiedListener() {
		listener.notifySearchForModified(getSearchFor());
	}

	private void notifyFocusLost() {
		String value = text.getText();
		// Only empty text becomes the hint; typed text stays in normal style.
		if (TypeUtil.isEmptyOrNull(value)) {
			this.searchForTextExist = true;
			this.text.setForeground(this.fadedTextColor);
			this.text.setFont(this.fadedTextFont);
			setTextNoNotify("Filter...");
		}
	}

	private void notifyFocusGained() {
		if (searchForTextExist) {
			this.searchForTextExist = false;
			// Null restores the widget's default color and font.
			this.text.setForeground(null);
			this.text.setFont(null);
			setTextNoNotify("");
		}
	}

	private void setTextNoNotify(String text) {
		// Text.setText sends its Modify event synchronously, so the listener sees the flag false
		// and stays quiet.
		allowTextModifiedEvents = false;
		this.text.setText(text);
		allowTextModifiedEvents = true;
	}

	public interface ISearchForListener {
		void notifySearchForModified(String newText);
		void notifySearchForConfirmed();
	}
}
