package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * The program arguments the application is packaged and started with; ${...} variables are
 * substituted at launch.
 */
public class BBTArgumentsTab extends AbstractLaunchConfigurationTab {

	private Text arguments;

	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		setControl(comp);
		Group group = new Group(comp, SWT.NONE);
		group.setText(Messages.BBTArgumentsTab_ProgramArguments);
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		arguments = new Text(group, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Gives the field a few lines of height; FILL_BOTH lets it grow with the dialog.
		gd.heightHint = 40;
		arguments.setLayoutData(gd);
		// Each edit asks the dialog to refresh, so its buttons and messages follow the text.
		arguments.addModifyListener(e -> updateLaunchConfigurationDialog());
		Button variables = createPushButton(group, Messages.BBTArgumentsTab_1, null);
		variables.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		variables.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(getShell());
				// Cancel or no expression inserts nothing. insert puts the expression at the caret
				// and replaces any selected text.
				if (dialog.open() == StringVariableSelectionDialog.OK && dialog.getVariableExpression() != null) {
					arguments.insert(dialog.getVariableExpression());
				}
			}
		});
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// A null value removes the attribute, so a new configuration has no arguments and
		// initializeFrom shows an empty field.
		configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, (String) null);
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// A missing attribute reads as "". If reading fails, the field keeps its previous text
			// and the dialog shows the error.
			arguments.setText(configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "")); //$NON-NLS-1$
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Only leading and trailing whitespace is cut: "  -v x  " is stored as "-v x".
		// Whitespace-only input is stored as no attribute, the same as the default.
		String text = arguments.getText().trim();
		configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, text.isEmpty() ? null : text);
	}

	public String getName() {
		return Messages.BBTArgumentsTab_ArgumentsTab;
	}
}
