package com.alrarix.tools.ide.qde.internal.ui.launch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.QDEDebugCorePlugin;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.internal.ui.Messages;
import com.alrarix.tools.ide.qde.ui.launch.QDEAbstractToolLaunchTab;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The Tools tab: which of the contributed tools (com.alrarix.tools.ide.qde.debug.core.launchTools)
 * a launch runs with, stored as their ids, and each tool's own settings tab. A tool may be
 * contributed in parts (its delegate by one plug-in, its tab by another) under one id.
 */
public class QDEToolsTab extends AbstractLaunchConfigurationTab {

	/**
	 * Read once per tab. Several elements may share an id when a tool is contributed in parts.
	 */
	private final List<IConfigurationElement> tools = QDELaunchUtils.getLaunchTools();
	private final List<QDEAbstractToolLaunchTab> toolTabs = new ArrayList<QDEAbstractToolLaunchTab>();
	private Table toolTable;

	public QDEToolsTab() {
		for (IConfigurationElement tool : tools) {
			// Only elements with a "tab" attribute give a settings tab. A tab that cannot be
			// created, or is of another type, is logged and left out rather than failing the whole
			// tab.
			if (tool.getAttribute("tab") != null) { //$NON-NLS-1$
				try {
					toolTabs.add((QDEAbstractToolLaunchTab) tool.createExecutableExtension("tab")); //$NON-NLS-1$
				} catch (CoreException | ClassCastException e) {
					QDEDebugCorePlugin.log(e);
				}
			}
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		setControl(comp);
		new Label(comp, SWT.NONE).setText(Messages.getString("QDEToolsTab.tools")); //$NON-NLS-1$
		toolTable = new Table(comp, SWT.CHECK | SWT.BORDER);
		toolTable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// One row per id, in contribution order. The first element seen for an id gives the row's
		// label, and a missing name falls back to the id. Example: elements ("x", "A") then ("x",
		// no name) give one row labelled "A".
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (IConfigurationElement tool : tools) {
			names.putIfAbsent(tool.getAttribute("id"), tool.getAttribute("name") == null ? tool.getAttribute("id") : tool.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		for (Map.Entry<String, String> tool : names.entrySet()) {
			TableItem item = new TableItem(toolTable, SWT.NONE);
			item.setText(tool.getValue());
			// The row's data is the id stored in ATTR_TOOLS.
			item.setData(tool.getKey());
		}
		toolTable.addListener(SWT.Selection, e -> {
			// Only ticking or unticking a row changes the configuration; plain row selection is
			// ignored.
			if (e.detail == SWT.CHECK) {
				updateLaunchConfigurationDialog();
			}
		});
		if (!toolTabs.isEmpty()) {
			TabFolder folder = new TabFolder(comp, SWT.NONE);
			folder.setLayoutData(new GridData(GridData.FILL_BOTH));
			for (QDEAbstractToolLaunchTab tab : toolTabs) {
				TabItem item = new TabItem(folder, SWT.NONE);
				item.setText(tab.getName());
				tab.createControl(folder);
				item.setControl(tab.getControl());
			}
		}
	}

	@Override
	public void setLaunchConfigurationDialog(ILaunchConfigurationDialog dialog) {
		super.setLaunchConfigurationDialog(dialog);
		// Each tool tab needs the dialog to report its own changes and errors.
		for (QDEAbstractToolLaunchTab tab : toolTabs) {
			tab.setLaunchConfigurationDialog(dialog);
		}
	}

	/** No tool is enabled; the tool tabs that show set their own defaults. */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute(IQDELaunchConfigurationConstants.ATTR_TOOLS, new ArrayList<String>());
		for (QDEAbstractToolLaunchTab tab : toolTabs) {
			if (tab.getControl() != null) {
				tab.setDefaults(config);
			}
		}
	}

	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		// If the attribute cannot be read, every row is shown unchecked and the error is
		// displayed. The tool tabs are still initialized.
		List<String> enabled = Collections.emptyList();
		try {
			enabled = config.getAttribute(IQDELaunchConfigurationConstants.ATTR_TOOLS, enabled);
		} catch (CoreException e) {
			setErrorMessage(e.getStatus().getMessage());
		}
		for (TableItem item : toolTable.getItems()) {
			// Stored ids with no contributed tool have no row, so the next apply drops them.
			item.setChecked(enabled.contains(item.getData()));
		}
		for (QDEAbstractToolLaunchTab tab : toolTabs) {
			tab.initializeFrom(config);
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		// Before the control exists there is nothing to read, so the configuration is left as it
		// is.
		if (toolTable == null) {
			return;
		}
		List<String> enabled = new ArrayList<String>();
		for (TableItem item : toolTable.getItems()) {
			if (item.getChecked()) {
				enabled.add((String) item.getData());
			}
		}
		config.setAttribute(IQDELaunchConfigurationConstants.ATTR_TOOLS, enabled);
		for (QDEAbstractToolLaunchTab tab : toolTabs) {
			tab.performApply(config);
		}
	}

	/** Valid when the tab of every enabled tool is. */
	@Override
	public boolean isValid(ILaunchConfiguration config) {
		setErrorMessage(null);
		for (QDEAbstractToolLaunchTab tab : toolTabs) {
			// Tabs of unchecked tools are not validated. The first invalid checked tool's message
			// is shown.
			if (isChecked(tab.getToolId()) && !tab.isValid(config)) {
				setErrorMessage(tab.getErrorMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * False for an id without a row, and always false before the control is created.
	 */
	private boolean isChecked(String toolId) {
		if (toolTable != null) {
			for (TableItem item : toolTable.getItems()) {
				if (item.getData().equals(toolId)) {
					return item.getChecked();
				}
			}
		}
		return false;
	}

	@Override
	public void dispose() {
		for (QDEAbstractToolLaunchTab tab : toolTabs) {
			tab.dispose();
		}
		super.dispose();
	}

	@Override
	public String getName() {
		return Messages.getString("QDEToolsTab.name"); //$NON-NLS-1$
	}
}
