package com.alrarix.tools.ide.qde.ui.launch;

import java.util.List;

import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.internal.ui.Messages;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.ui.AbstractTargetConfigurationBlock;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * The target part of a launch tab: the list of targets, the one the launch configuration names
 * (IQDELaunchConfigurationConstants.ATTR_TARGET_NAME) selected.
 */
public class TargetConfigurationTabBlock {

	private AbstractTargetConfigurationBlock block;
	private ILaunchConfigurationDialog dialog;

	public void createControl(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("TargetConfigurationTabBlock.group")); //$NON-NLS-1$
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		createTargetGroup(group);
	}

	/** Fills the group with the list of targets. */
	protected void createTargetGroup(Composite targetGroup) {
		// Routes the new-target action back to this block, so subclasses override
		// createNewTargetAction here rather than in the list.
		block = new AbstractTargetConfigurationBlock() {
			@Override
			protected Action createNewTargetAction(Shell shell) {
				return TargetConfigurationTabBlock.this.createNewTargetAction(shell);
			}
		};
		block.fillComposite(targetGroup);
		// Each change in the list re-validates the dialog and refreshes its message.
		block.addListener(event -> updateLaunchConfigurationDialog());
	}

	/** @return the action that makes a new target; none by default */
	protected Action createNewTargetAction(Shell shell) {
		return null;
	}

	public AbstractTargetConfigurationBlock getTargetConfigurationBlock() {
		return block;
	}

	public void setLaunchConfigurationDialog(ILaunchConfigurationDialog dialog) {
		this.dialog = dialog;
	}

	protected void updateLaunchConfigurationDialog() {
		// Until a dialog is set, changes in the list update nothing.
		if (dialog != null) {
			dialog.updateButtons();
			dialog.updateMessage();
		}
	}

	/** Names the selected target, if one is. */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// Before createControl, or with nothing selected, the configuration is left as it is.
		if (block != null && !block.getSelectedTargets().isEmpty()) {
			performApply(config);
		}
	}

	/** Selects the target the configuration names. */
	public void initializeFrom(ILaunchConfiguration config) {
		try {
			String name = config.getAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_NAME, ""); //$NON-NLS-1$
			// An empty name or a target the registry doesn't know leaves the current selection
			// unchanged.
			ITargetConnection connection = name.isEmpty() ? null
					: TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(name);
			if (connection != null && block != null) {
				block.selectTargetForModel(connection.getTargetModel());
			}
		} catch (CoreException e) {
			TargetCorePlugin.log(e);
		}
	}

	public void performApply(ILaunchConfigurationWorkingCopy config) {
		List<ITargetElement> selected = block == null ? null : block.getSelectedTargets();
		if (selected != null && !selected.isEmpty()) {
			// Only the first selected target is stored, by its connection's name, which
			// initializeFrom looks up again. With nothing selected, a name already stored stays.
			config.setAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_NAME, selected.get(0).getTargetModel().getConnection().getName());
		}
	}

	/** Valid when a target is selected. */
	public boolean isValid(ILaunchConfiguration config) {
		// The configuration itself is not read; only the list's selection counts.
		return block != null && !block.getSelectedTargets().isEmpty();
	}
}
