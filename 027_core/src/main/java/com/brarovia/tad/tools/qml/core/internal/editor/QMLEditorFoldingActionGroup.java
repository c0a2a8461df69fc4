package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.projection.IProjectionListener;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.editors.text.IFoldingCommandIds;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.ResourceAction;
import org.eclipse.ui.texteditor.TextOperationAction;

/**
 * Action group that adds the folding actions to a menu.
 * 
 * 
 */
public class QMLEditorFoldingActionGroup extends ActionGroup {
	/**
	 * Internal {@link ResourceAction} implementation for the Folding menu
	 */
	private static abstract class PreferenceAction extends ResourceAction
			implements IUpdate {

		/**
		 * Construct a PreferenceAction from the given parameters.
		 * 
		 * @param bundle
		 *            resource bundle to be used to initialize this resource
		 *            action
		 * @param prefix
		 *            prefix to be used to initialize this resource action
		 * @param style
		 *            the action style
		 */
		PreferenceAction(ResourceBundle bundle, String prefix, int style) {
			// update() runs before the subclass constructor bodies. Subclass update methods must
			// therefore not depend on fields those constructors set.
			super(bundle, prefix, style);
			update();
		}
	}

	/**
	 * Internal implementation class for a folding action.
	 */
	private class FoldingAction extends PreferenceAction {

		/**
		 * Construct a ProjectionViewer-bound action from the given parameters.
		 * 
		 * @param bundle
		 *            resource bundle to be used to initialize this resource
		 *            action
		 * @param prefix
		 *            prefix to be used to initialize this resource action
		 */
		FoldingAction(ResourceBundle bundle, String prefix) {
			super(bundle, prefix, AS_PUSH_BUTTON);
		}

		/*
		 * @see IUpdate#update()
		 */
		@Override
		public void update() {
			// Folding actions are available only while the group has a viewer and projection is
			// on.
			setEnabled(QMLEditorFoldingActionGroup.this.isEnabled()
					&& QMLEditorFoldingActionGroup.this.fViewer.isProjectionMode());
		}

	}

	/**
	 * The projection viewer.
	 */
	private ProjectionViewer fViewer;

	/**
	 * The listener to projection state changes to be able to update the UI.
	 */
	private IProjectionListener fProjectionListener;

	/** The toggle projection action. */
	private PreferenceAction fToggle;

	/** The expand action. */
	private TextOperationAction fExpand;

	/** The collapse action. */
	private TextOperationAction fCollapse;

	/** The expand all action. */
	private TextOperationAction fExpandAll;

	/** The collapse all action. */
	private TextOperationAction fCollapseAll;

    /** The restore action. */
    private PreferenceAction fRestoreDefaults;

	/**
	 * Creates a new projection action group and registers its actions with
	 * the given editor.
	 * 
	 * @param editor
	 *            the editor
	 * @param viewer
	 *            the viewer
	 */
	public QMLEditorFoldingActionGroup(ITextEditor editor, ITextViewer viewer) {
		super();

		// Actions are created only for projection viewers. Otherwise every field stays null and
		// isEnabled() guards every use.
		if (viewer instanceof ProjectionViewer) {
			fViewer = (ProjectionViewer) viewer;

			fProjectionListener = new IProjectionListener() {
				public void projectionEnabled() {
					// Projection switched on or off, so enabled and checked states must be
					// recomputed.
					update();
				}

				public void projectionDisabled() {
					update();
				}
			};
			fViewer.addProjectionListener(fProjectionListener);

			ResourceBundle bundle = ResourceBundle
					.getBundle("com.brarovia.tad.tools.qml.core.messages"); //$NON-NLS-1$

			fToggle = new PreferenceAction(bundle, "Projection.Toggle.",
					IAction.AS_CHECK_BOX) {
				// This only flips the preference; the editor presumably reacts to it and changes
				// projection mode.
				public void run() {
					IPreferenceStore preferenceStore = QMLCorePlugin
							.getDefault().getPreferenceStore();
					boolean current = preferenceStore
							.getBoolean("code.folding.enable"); //$NON-NLS-1$
					preferenceStore.setValue(
							"code.folding.enable", //$NON-NLS-1$
							!current);
				}

				@Override
				public void update() {
					// Enabled state follows whether the editor's operation target can toggle
					// projection, not the group's own state.
					ITextOperationTarget target = (ITextOperationTarget) editor
							.getAdapter(ITextOperationTarget.class);
					boolean isEnabled = (target != null && target
							.canDoOperation(ProjectionViewer.TOGGLE));
					setEnabled(isEnabled);
				}
			};
			// Starts checked; update() later sets it from the actual projection mode.
			fToggle.setChecked(true);
			fToggle.setActionDefinitionId(IFoldingCommandIds.FOLDING_TOGGLE);
			editor.setAction("FoldingToggle", fToggle); //$NON-NLS-1$

			fExpandAll = new TextOperationAction(bundle,
					"Projection.ExpandAll.", editor, ProjectionViewer.EXPAND_ALL, true); //$NON-NLS-1$
			fExpandAll
					.setActionDefinitionId(IFoldingCommandIds.FOLDING_EXPAND_ALL);
			editor.setAction("FoldingExpandAll", fExpandAll); //$NON-NLS-1$

			fCollapseAll = new TextOperationAction(bundle,
					"Projection.CollapseAll.", editor, ProjectionViewer.COLLAPSE_ALL, true); //$NON-NLS-1$
			fCollapseAll
					.setActionDefinitionId(IFoldingCommandIds.FOLDING_COLLAPSE_ALL);
			editor.setAction("FoldingCollapseAll", fCollapseAll); //$NON-NLS-1$

			fExpand = new TextOperationAction(bundle,
					"Projection.Expand.", editor, ProjectionViewer.EXPAND, true); //$NON-NLS-1$
			fExpand.setActionDefinitionId(IFoldingCommandIds.FOLDING_EXPAND);
			editor.setAction("FoldingExpand", fExpand); //$NON-NLS-1$

			fCollapse = new TextOperationAction(bundle,
					"Projection.Collapse.", editor, ProjectionViewer.COLLAPSE, true); //$NON-NLS-1$
			fCollapse
					.setActionDefinitionId(IFoldingCommandIds.FOLDING_COLLAPSE);
			editor.setAction("FoldingCollapse", fCollapse); //$NON-NLS-1$

            fRestoreDefaults = new FoldingAction(bundle, "Projection.Restore.") { //$NON-NLS-1$
                public void run() {
                    // Restore only works on a QMLEditor. For other editors the action does
                    // nothing.
                    if (editor instanceof QMLEditor) {
                        QMLEditor qmlEditor = (QMLEditor) editor;
                        qmlEditor.resetProjection();
                    }
                }
            };
            fRestoreDefaults.setActionDefinitionId(IFoldingCommandIds.FOLDING_RESTORE);
            editor.setAction("FoldingRestore", fRestoreDefaults); //$NON-NLS-1$
		} else {
			fToggle = null;
			fExpand = null;
			fCollapse = null;
			fExpandAll = null;
			fCollapseAll = null;
            fRestoreDefaults = null;
			fProjectionListener = null;
		}
	}

	/**
	 * Is this action group enabled.
	 * 
	 * @return <code>true</code> if enabled
	 */
	protected boolean isEnabled() {
		return fViewer != null;
	}

	/*
	 * @see ActionGroup#dispose()
	 */
	@Override
	public void dispose() {
		if (isEnabled()) {
			// Removing the listener keeps the viewer from holding this group. Clearing fViewer
			// makes later update and fillMenu calls do nothing.
			fViewer.removeProjectionListener(fProjectionListener);
			fViewer = null;
		}
		super.dispose();
	}

	/**
	 * Updates the folding actions.
	 */
	protected void update() {
		if (isEnabled()) {
			fToggle.update();
			fToggle.setChecked(fViewer.isProjectionMode());
			fExpand.update();
			fExpandAll.update();
			fCollapse.update();
			fCollapseAll.update();
            fRestoreDefaults.update();
		}
	}

	/**
	 * Adds the folding actions to the given menu.
	 * 
	 * @param manager
	 *            the menu to fill
	 */
	public void fillMenu(IMenuManager manager) {
		if (isEnabled()) {
			// States are refreshed first so the menu shows current enablement and check state.
			update();

			// Only toggle, expand all, collapse all and restore go into the menu. Expand and
			// collapse are reached only through their registered editor actions.
			manager.add(fToggle);
			manager.add(fExpandAll);
			manager.add(fCollapseAll);
            manager.add(fRestoreDefaults);
		}
	}

	/**
	 * @see org.eclipse.ui.actions.ActionGroup#updateActionBars()
	 */
	@Override
	public void updateActionBars() {
		update();
	}
}
