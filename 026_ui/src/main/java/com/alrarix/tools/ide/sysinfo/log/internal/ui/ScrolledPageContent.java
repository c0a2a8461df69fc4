package com.alrarix.tools.ide.sysinfo.log.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

/**
 * A page whose body scrolls when its content is larger than the page; forms controls put in it
 * (expandable sections) are adapted to it so they keep the page's colours and take part in its
 * reflow.
 */
public class ScrolledPageContent extends SharedScrolledComposite {

	private final FormToolkit toolkit;

	public ScrolledPageContent(Composite parent) {
		super(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		setFont(parent.getFont());
		// The toolkit gets its own colours with background and foreground set to null.
		FormColors colors = new FormColors(parent.getDisplay());
		colors.setBackground(null);
		colors.setForeground(null);
		toolkit = new FormToolkit(colors);
		// The toolkit is created here, so it is disposed with this composite.
		addDisposeListener(e -> toolkit.dispose());
		// Expanding both ways makes the body fill the page when it is smaller; the scrollbars take
		// over when it is larger.
		setExpandHorizontal(true);
		setExpandVertical(true);
		// getBody casts the content to a Composite, so the content must stay this body.
		Composite body = new Composite(this, SWT.NONE);
		body.setFont(parent.getFont());
		setContent(body);
	}

	public void adaptChild(Control childControl) {
		// The two trues are the toolkit's trackFocus and trackKeyboard flags.
		toolkit.adapt(childControl, true, true);
	}

	public Composite getBody() {
		return (Composite) getContent();
	}
}
