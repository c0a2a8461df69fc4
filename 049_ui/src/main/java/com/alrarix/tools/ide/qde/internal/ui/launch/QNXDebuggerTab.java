package com.alrarix.tools.ide.qde.internal.ui.launch;

import java.util.ArrayList;
import java.util.List;

import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.internal.ui.Messages;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The debugger tab of launches on a target: the gdb to run, where the program stops first (not
 * when attaching to a running program), and how gdb finds shared libraries.
 */
public class QNXDebuggerTab extends AbstractLaunchConfigurationTab {

	/**
	 * In attach mode the stop-at-main controls are never created and stay null; later methods test
	 * for that.
	 */
	private final boolean attachMode;
	private Text gdbText;
	private Button stopAtMainButton;
	private Text stopAtMainSymbol;
	private Button autoSolibButton;
	private Text solibText;

	public QNXDebuggerTab(boolean attachMode) {
		this.attachMode = attachMode;
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		// Two columns: a label or check button on the left, its field on the right. Rows that must
		// fill the width span both columns.
		comp.setLayout(new GridLayout(2, false));
		setControl(comp);
		new Label(comp, SWT.NONE).setText(Messages.getString("QNXDebuggerTab.gdb")); //$NON-NLS-1$
		gdbText = new Text(comp, SWT.SINGLE | SWT.BORDER);
		gdbText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gdbText.addModifyListener(e -> updateLaunchConfigurationDialog());
		if (!attachMode) {
			stopAtMainButton = createCheckButton(comp, Messages.getString("QNXDebuggerTab.stopAtMain")); //$NON-NLS-1$
			stopAtMainSymbol = new Text(comp, SWT.SINGLE | SWT.BORDER);
			stopAtMainSymbol.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			stopAtMainSymbol.addModifyListener(e -> updateLaunchConfigurationDialog());
			stopAtMainButton.addListener(SWT.Selection, e -> {
				// The symbol field is enabled only while the box is checked, but performApply
				// still stores its text.
				stopAtMainSymbol.setEnabled(stopAtMainButton.getSelection());
				updateLaunchConfigurationDialog();
			});
		}
		autoSolibButton = createCheckButton(comp, Messages.getString("QNXDebuggerTab.autoSolib")); //$NON-NLS-1$
		autoSolibButton.setLayoutData(span(2, new GridData()));
		autoSolibButton.addListener(SWT.Selection, e -> updateLaunchConfigurationDialog());
		Label solibLabel = new Label(comp, SWT.NONE);
		solibLabel.setText(Messages.getString("QNXDebuggerTab.solibPath")); //$NON-NLS-1$
		solibLabel.setLayoutData(span(2, new GridData()));
		solibText = new Text(comp, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		solibText.setLayoutData(span(2, new GridData(GridData.FILL_BOTH)));
		solibText.addModifyListener(e -> updateLaunchConfigurationDialog());
	}

	/**
	 * Changes the given GridData and returns it, so it can wrap a constructor inline.
	 */
	private static GridData span(int columns, GridData gd) {
		gd.horizontalSpan = columns;
		return gd;
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// These defaults match those initializeFrom uses, so a configuration lacking the
		// attributes shows the same values.
		config.setAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME, IGDBLaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT);
		config.setAttribute(IQDELaunchConfigurationConstants.ATTR_AUTO_SOLIB, true);
		// Stop-at-main is set only when the program is started, not when attaching.
		if (!attachMode) {
			config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, true);
			config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL, "main"); //$NON-NLS-1$
		}
	}

	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		try {
			gdbText.setText(config.getAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME,
					IGDBLaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT));
			if (stopAtMainButton != null) {
				stopAtMainButton.setSelection(config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, true));
				stopAtMainSymbol.setText(config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL, "main")); //$NON-NLS-1$
				stopAtMainSymbol.setEnabled(stopAtMainButton.getSelection());
			}
			autoSolibButton.setSelection(config.getAttribute(IQDELaunchConfigurationConstants.ATTR_AUTO_SOLIB, true));
			// Paths are shown one per line. performApply splits them again on any line ending.
			solibText.setText(String.join("\n", //$NON-NLS-1$
					config.getAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_SOLIB_PATH, new ArrayList<String>())));
		} catch (CoreException e) {
			// A failed read leaves this field and every field after it showing their previous
			// values.
			setErrorMessage(e.getStatus().getMessage());
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		// Stored trimmed. isValid rejects a name that trims to empty.
		config.setAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME, gdbText.getText().trim());
		if (stopAtMainButton != null) {
			config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, stopAtMainButton.getSelection());
			config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL, stopAtMainSymbol.getText().trim());
		}
		config.setAttribute(IQDELaunchConfigurationConstants.ATTR_AUTO_SOLIB, autoSolibButton.getSelection());
		List<String> paths = new ArrayList<String>();
		// Any line ending splits. Lines are trimmed and blank ones dropped: " /a\r\n\r\n/b "
		// stores ["/a", "/b"].
		for (String line : solibText.getText().split("\\R")) { //$NON-NLS-1$
			if (!line.trim().isEmpty()) {
				paths.add(line.trim());
			}
		}
		config.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_SOLIB_PATH, paths);
	}

	@Override
	public boolean isValid(ILaunchConfiguration config) {
		setErrorMessage(null);
		// Before the control exists the tab counts as valid.
		if (gdbText != null && gdbText.getText().trim().isEmpty()) {
			setErrorMessage(Messages.getString("QNXDebuggerTab.errGdb")); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	@Override
	public String getName() {
		return Messages.getString("QNXDebuggerTab.name"); //$NON-NLS-1$
	}
}
