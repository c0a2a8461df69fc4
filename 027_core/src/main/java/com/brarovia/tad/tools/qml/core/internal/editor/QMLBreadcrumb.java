/*
 * Shows the selection path of the active QML model context as a row of labels, with a home icon,
 * separator icons and one clickable label per component, next to a toolbar that the visual editor
 * fills. The constructor builds both widgets and draws the first path. When the active context
 * changes, the row is rebuilt on the display thread. Each rebuild registers this object as that
 * context's model listener, so later model events redraw the row. Clicking a label selects the
 * component's source text in the text viewer.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

public class QMLBreadcrumb implements IModelListener {

	private final SplitViewComposite splitViewComposite;
	private final ModelNotifier modelNotifier;
	private final Composite composite;
	private final ToolBarManager toolbarManager;
	/**
	 * The only context this breadcrumb is registered with as a listener, or null when none is set.
	 */
	private IQMLModelContext activeContext;

	public QMLBreadcrumb(SplitViewComposite splitViewComposite, Composite root) {
		this.splitViewComposite = splitViewComposite;
		// Two columns: the label row on the left takes the extra width, and the toolbar sits on
		// the right.
		GridLayout gl = new GridLayout(2, false);
		root.setLayout(gl);
		gl.marginTop = gl.marginRight = gl.marginLeft = gl.marginBottom = gl.marginWidth = gl.marginHeight = 0;

		composite = new Composite(root, SWT.NONE);
		RowLayout footerLayout = new RowLayout(SWT.HORIZONTAL);
		footerLayout.wrap = false;
		footerLayout.center = true;
		footerLayout.spacing = 0;
		footerLayout.marginRight = 2;
		footerLayout.marginLeft = 2;
		footerLayout.marginBottom = 2;
		footerLayout.marginTop = 2;
		composite.setLayout(footerLayout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		composite.setLayoutData(layoutData);
		
		modelNotifier = ModelNotifier.createFor(composite);
		
		// This runs before the toolbar exists, which is fine because it only touches the label
		// row.
		updateForActiveContext();

		toolbarManager = new ToolBarManager(SWT.FLAT);
		ToolBar toolbar = toolbarManager.createControl(root);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		toolbar.setLayoutData(gridData);
		toolbar.pack();
		root.pack();
	}

	/**
	 * The listener is removed before the reference is dropped, so an old context stops calling
	 * modelChanged here.
	 */
	private void unsetActiveContext() {
		if (activeContext != null) {
			activeContext.removeListener(this);
			activeContext = null;
		}
	}

	public void notifyActiveContextChanged() {
		// Callers may be on any thread, but the rebuild creates widgets and so must run on the
		// display thread of the row.
		SWTUtil.runOnDisplayThreadOf(composite, new Runnable() {

			public void run() {
				updateForActiveContext();
			}

		});
	}

	private void updateForActiveContext() {
		// The previous context is released first, so one context at most holds this listener. With
		// no active context the old labels stay as they are.
		unsetActiveContext();

		activeContext = splitViewComposite.getActiveContext();
		if (activeContext != null) {
			activeContext.readAccess(new Runnable() {
				public void run() {
					updateBreadcrumb();
				}
			});
		}
	}

	public void populateToolbar(IVisualEditorDisplay visualEditor) {
		toolbarManager.removeAll();
		visualEditor.populateToolbar(toolbarManager, "toolbar:com.brarovia.tad.tools.qml.editor.breadcrumb"); //$NON-NLS-1$
		toolbarManager.update(true);
		ToolBar toolbar = toolbarManager.getControl();
		// Packing the toolbar and its parent lets the root resize when the number of contributed
		// items changes.
		toolbar.pack(true);
		toolbar.getParent().pack(true);
	}

	private void updateBreadcrumb() {
		// Rebuilding starts from empty, so a path of three components gives home, A, separator, B,
		// separator, C, which is six labels.
		for (Control control : composite.getChildren()) {
			control.dispose();
		}

		// The logger result from the model reads below is handed to setListener when the listener
		// is registered again at the end.
		Object logIdentity = activeContext.startFlagLogger();

		createImageLabel(composite, "icons/breadcrumb-home.png"); //$NON-NLS-1$

		IComponent selectedComponent = activeContext.getModel().getExactSingleSelectedComponent();
		List<IComponent> path = SemanticModelUtils.gatherComponentsUpToRoot(selectedComponent);
		int pathSize = path.size();
		for (int i = 0; i < pathSize; i++) {
			IComponent component = path.get(i);

			if (i != 0) {
				createImageLabel(composite, "icons/breadcrumb-separator.png"); //$NON-NLS-1$
			}

			createLinkLabel(composite, component, i != pathSize - 1);
		}
		composite.layout(true, true);

		activeContext.setListener(this, activeContext.stopFlagLogger(logIdentity));
	}

	private static void createImageLabel(Composite composite, String image) {
		Label imageLabel = new Label(composite, SWT.NONE);
		imageLabel.setImage(QMLCorePlugin.getImage(image));
	}

	public void dispose() {
		unsetActiveContext();
	}

	@Override
	public void modelChanged(final IModelChangeEvent event) {
		// Events from any context other than the current one are dropped, such as a late event
		// from a context just replaced.
		if (activeContext == event.getContext()) {
			updateBreadcrumb();
		}
	}

	@Override
	public ModelNotifier getModelNotifier() {
		return modelNotifier;
	}

	@SuppressWarnings("unused") // inner classes
	private void createLinkLabel(Composite composite, final IComponent component, final boolean allowSelect) {
		final Label textLabel = new Label(composite, SWT.NONE);

		// The label text is the instance ID if there is one, otherwise the custom name for custom
		// components, otherwise the display name from the component info.
		String shortName = component.getInstanceID();
		if (shortName == null) {
			shortName = component.isCustomComponent() ? component.getCustomName() : component.getComponentInfo()
				.getDisplayDesc()
				.getDisplayName();
		}
		textLabel.setText(shortName);

		textLabel.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseEnter(MouseEvent e) {
				textLabel.setBackground(textLabel.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
				textLabel.setForeground(textLabel.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
			}

			@Override
			public void mouseExit(MouseEvent e) {
				textLabel.setBackground(null);
				textLabel.setForeground(null);
			}

		});

		textLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// A double-click also sends mouseUp events. The count check lets only the first
				// click move the caret, and mouseDoubleClick then selects the whole range.
				if (e.count == 1) {
					select(false);
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				select(true);
			}

			private void select(final boolean selectCompletely) {
				// Clicks on labels whose component belongs to another context do nothing.
				if (activeContext != component.getModel().getContext()) {
					return;
				}
				activeContext.readInSyncAccess(new Runnable() {
					@Override
					public void run() {
						TextRange textRange = component.getTextRange();
						// A single click collapses the range to its start. A component at offset
						// 120 with length 40 gives (120, 0), which places the caret, while a
						// double-click keeps (120, 40).
						if (!selectCompletely) {
							textRange = TextRange.forOffsetLength(textRange.getOffset(), 0);
						}
						SWTUtil.selectInTextViewer(activeContext, textRange, false);
					}
				});

			}
		});
	}
	
	public void	setToolbarEnabled(boolean enabled) {
		if (toolbarManager != null) {
			// This hides the toolbar control or shows it again; it does not disable its items.
			toolbarManager.getControl().setVisible(enabled);
		}
	}
}
