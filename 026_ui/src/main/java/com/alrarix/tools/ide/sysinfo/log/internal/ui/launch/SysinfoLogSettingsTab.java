/*
 * Builds a launch configuration tab where the user picks which data keys to log, grouped into
 * system, process and thread sections, and stores the choice as a string list under
 * ATTR_DATAKEY_LIST. createControl lays out a "log all" check box and a collapsible section for
 * each group. The checkable table inside each section is created only when getTable is first asked
 * for it. initializeFrom fills the tables from the target's registered keys and sets the check
 * boxes, and performApply turns the check state back into the list. keyInConfiguration and
 * keyClassInConfiguration read that list during isValid.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui.launch;

import com.alrarix.tools.ide.sysinfo.log.core.SysinfoLogUtil;
import com.alrarix.tools.ide.sysinfo.log.internal.ui.ScrolledPageContent;
import com.alrarix.tools.ide.sysinfo.log.internal.ui.SysinfoLogUIPlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.ui.TargetImages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Sysinfo logging data key run configuration tab.
 */
public class SysinfoLogSettingsTab extends AbstractLaunchConfigurationTab {

	/**
	 * One listener is shared by all three sections, so expanding or collapsing any of them reflows
	 * the scrolled page.
	 */
	private ExpansionListener expansionListener = new ExpansionListener();
	/**
	 * These are the client composites of the three sections. Each one's parent is its
	 * ExpandableComposite, which the check box handlers rely on when they cast getParent().
	 */
	private Composite systemDataSettingsComposite;
	private Composite processDataSettingsComposite;
	private Composite threadDataSettingsComposite;
	private ScrolledPageContent scrolledPageContent;
	private PixelConverter fPixelConverter;
	/**
	 * When one of these is checked, its group is stored as a single wildcard entry such as
	 * "thread.*" and its key table is disabled.
	 */
	private Button threadLogAll;
	private Button processLogAll;
	private Button systemLogAll;

	public void createControl(Composite parent) {
		// The converter measures the parent's font, so it must exist before any size is converted
		// below.
		fPixelConverter = new PixelConverter(parent);
		scrolledPageContent = new ScrolledPageContent(parent);
		setControl(scrolledPageContent);
		
		Composite container = scrolledPageContent.getBody();
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Gives the body a minimum height of about twenty text lines in the parent font.
		gridData.heightHint = fPixelConverter.convertHeightInCharsToPixels(20);
		container.setLayoutData(gridData);
		
		systemLogAll = new Button(container, SWT.CHECK);
		systemLogAll.setText("Log all system data");
		systemLogAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Checking "log all" disables the key table. Unchecking enables it and expands the
				// section so the individual keys can be seen.
				setEnabledKeyControls(systemDataSettingsComposite, !systemLogAll.getSelection());
				if(!systemLogAll.getSelection()){
					((ExpandableComposite) systemDataSettingsComposite.getParent()).setExpanded(true);
					// Expanding changes the section height, so the scrolled page is reflowed here
					// to update its scroll range.
					ScrolledPageContent parent = getExpandableCompositeParent((ExpandableComposite) systemDataSettingsComposite.getParent());
					if (parent != null) {
						parent.reflow(true);
					}
				}
				// Lets the dialog run isValid and performApply again with the new state.
				updateLaunchConfigurationDialog();
			}
		});
		
		// The handler above reads this field only when the box is clicked, so the section can be
		// created after its check box. In the one-column layout the check box sits directly above
		// its section.
		systemDataSettingsComposite = createExpandableComposite(container, "System Data", 2);

		processLogAll = new Button(container, SWT.CHECK);
		processLogAll.setText("Log all process data");
		processLogAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setEnabledKeyControls(processDataSettingsComposite, !processLogAll.getSelection());
				if(!processLogAll.getSelection()){
					((ExpandableComposite) processDataSettingsComposite.getParent()).setExpanded(true);
					ScrolledPageContent parent = getExpandableCompositeParent((ExpandableComposite) processDataSettingsComposite.getParent());
					if (parent != null) {
						parent.reflow(true);
					}
				}
				updateLaunchConfigurationDialog();
			}
		});

		processDataSettingsComposite = createExpandableComposite(container, "Process Data", 2);

		threadLogAll = new Button(container, SWT.CHECK);
		threadLogAll.setText("Log all thread data");
		threadLogAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setEnabledKeyControls(threadDataSettingsComposite, !threadLogAll.getSelection());
				if(!threadLogAll.getSelection()){
					((ExpandableComposite) threadDataSettingsComposite.getParent()).setExpanded(true);
					ScrolledPageContent parent = getExpandableCompositeParent((ExpandableComposite) threadDataSettingsComposite.getParent());
					if (parent != null) {
						parent.reflow(true);
					}
				}
				updateLaunchConfigurationDialog();
			}
		});
		threadDataSettingsComposite = createExpandableComposite(container, "Thread Data", 2);
	}
	
	/**
	 * Returns the inner client composite, not the ExpandableComposite. Callers add content to it
	 * and reach the header through getParent().
	 */
	private Composite createExpandableComposite(Composite parent, String name, int numCols){
		ExpandableComposite expComposite = new ExpandableComposite(parent, 146);
		expComposite.setText(name);
		expComposite.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		expComposite.setLayout(new GridLayout(1, false));
		expComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		expComposite.addExpansionListener(expansionListener);

		// Walks up to the scrolled page so the section can be adapted to it. Adapting is skipped
		// when no such page is found.
		ScrolledPageContent scrolledParent = getExpandableCompositeParent(expComposite);
		if (scrolledParent != null) {
			scrolledParent.adaptChild(expComposite);
		}
		Composite optionsGroup = new Composite(expComposite, SWT.NONE);
		GridLayout layout = new GridLayout(numCols, false);
		optionsGroup.setLayout(layout);
		optionsGroup.setFont(parent.getFont());
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The client is the part that shows or hides when the section expands.
		expComposite.setClient(optionsGroup);
		return optionsGroup;
	}

	/**
	 * Reflows the enclosing scrolled page whenever a section is expanded or collapsed, so the
	 * scroll area follows the new height.
	 */
	private class ExpansionListener extends ExpansionAdapter {
		public void expansionStateChanged(ExpansionEvent e) {
			ScrolledPageContent parent = getExpandableCompositeParent((ExpandableComposite) e.getSource());
			if (parent != null) {
				parent.reflow(true);
			}
		}
	}

	/**
	 * Climbs the parent chain, starting at the composite's parent, until it finds a
	 * ScrolledPageContent. It returns null when the top of the chain is reached without finding
	 * one.
	 */
	private ScrolledPageContent getExpandableCompositeParent(ExpandableComposite composite) {
		Control parent = composite.getParent();
		while (!(parent instanceof ScrolledPageContent) && (parent != null)) {
			parent = parent.getParent();
		}
		if (parent instanceof ScrolledPageContent) {
			return (ScrolledPageContent) parent;
		}
		return null;
	}

	public Image getImage() {
		return TargetImages.getImage("IMAGE_PROCESS");
	}

	public String getName() {
		return "Logging Options";
	}

	/**
	 * Returns false only when the target cannot be resolved or reading the configuration throws.
	 * The dependency checks below set an error message but still end in true.
	 */
	public boolean isValid(ILaunchConfiguration configuration) {
		
		// Clears any message from an earlier check, so only current problems are shown.
		setErrorMessage(null);

		try {
			// A missing target name attribute is passed on as null.
			ITargetDataElement system = SysinfoLogUtil.toSystemElement(configuration.getAttribute("ATTR_TARGET_NAME", (String) null));
			if (system == null) {
				setErrorMessage("Target does not exists");
				return false;
			}
			
			// If the whole system group is logged, process keys already have what they depend on,
			// and no single key needs checking.
			boolean allKeys = keyInConfiguration("system.*", configuration);
			boolean hasDependantKeyClass = keyClassInConfiguration(DataKey.CLASS_PROCESS, configuration);
			// For example, if the list holds one process key and no "system.*" entry, the system
			// processes key must also be in the list.
			if(!allKeys && hasDependantKeyClass){
				//check if system processes selected
				if(!keyInConfiguration(IDataKeyList.sysProcesses.getUniqueIdentifier(), configuration)){
					setErrorMessage("[System Data] \"Processes\" are required to gather process information");
				}
			}
			// The same rule applies one level down: thread keys need the process threads key
			// unless "process.*" is present. A message set here replaces one set by the system
			// check.
			allKeys = keyInConfiguration("process.*", configuration);
			hasDependantKeyClass = keyClassInConfiguration(DataKey.CLASS_THREAD, configuration);
			if(!allKeys && hasDependantKeyClass){
				//check if process threads selected
				if(!keyInConfiguration(IDataKeyList.procThreads.getUniqueIdentifier(), configuration)){
					setErrorMessage("[Process Data] \"Threads\" are required to gather thread information");
				}
			}
			return true;
		}
		catch (CoreException e) {
			// Shows the failure text and falls through to return false.
			setErrorMessage(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Rebuilds the three key tables from scratch each time a configuration is shown, so keys from
	 * a previously shown target do not linger.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		// clear table
		clearKeyList(systemDataSettingsComposite);
		clearKeyList(processDataSettingsComposite);
		clearKeyList(threadDataSettingsComposite);

		// fill system table
		try {
			// Without a target name the tables stay empty, but the check boxes below are still set
			// from the stored list.
			String targetName = configuration.getAttribute("ATTR_TARGET_NAME", (String) null);
			if (targetName != null) {
				ITargetDataElement system = SysinfoLogUtil.toSystemElement(targetName);
				if (system != null) {
					DataKey[] keys = system.getTargetModel().getRegisteredDataKeys();
					// sort keys by name
					Arrays.sort(keys, new Comparator(){
						public int compare(Object o1, Object o2) {
							DataKey key1 = (DataKey) o1;
							DataKey key2 = (DataKey) o2;
							return key1.getName().compareTo(key2.getName());
						}
					});
					// Each key goes into the table for its own class, and keys of any other class
					// are skipped.
					for (int i = 0; i < keys.length; i++) {
						addKeyToExpandableComposite(keys[i], configuration);
					}
				}
			}
			// The table contents changed height, so the page is reflowed.
			scrolledPageContent.reflow(true);
		}
		catch (CoreException e) {
			// A failure is only logged, and the check box state below is still restored.
			SysinfoLogUIPlugin.log(e);
		}
		// A group's table is enabled only when that group is not logged as a whole.
		boolean allKeys = keyInConfiguration("system.*", configuration);
		systemLogAll.setSelection(allKeys);
		setEnabledKeyControls(systemDataSettingsComposite, !allKeys);
		
		allKeys = keyInConfiguration("process.*", configuration);
		processLogAll.setSelection(allKeys);
		setEnabledKeyControls(processDataSettingsComposite, !allKeys);
		
		allKeys = keyInConfiguration("thread.*", configuration);
		threadLogAll.setSelection(allKeys);	
		setEnabledKeyControls(threadDataSettingsComposite, !allKeys);
	}

	/**
	 * For each group, in system, process, thread order, writes either the group wildcard or the
	 * ids of the checked keys. Unchecked keys are not stored, and neither are keys covered by a
	 * wildcard.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		ArrayList keyList = new ArrayList();
		if(systemLogAll.getSelection()){
			keyList.add("system.*");			
		}
		else{
			addIndiviualKeys(systemDataSettingsComposite, keyList);
		}
		if(processLogAll.getSelection()){
			keyList.add("process.*");			
		}
		else{
			addIndiviualKeys(processDataSettingsComposite, keyList);
		}
		if(threadLogAll.getSelection()){
			keyList.add("thread.*");			
		}
		else{
			addIndiviualKeys(threadDataSettingsComposite, keyList);
		}
		// Replaces any earlier list. An empty list is written when nothing is checked.
		configuration.setAttribute("ATTR_DATAKEY_LIST", keyList);
	}

	/**
	 * By default everything is logged, with one wildcard entry per group.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		ArrayList list = new ArrayList(1);
		list.add("system.*");
		list.add("process.*");
		list.add("thread.*");
		configuration.setAttribute("ATTR_DATAKEY_LIST", list);
	}

	/**
	 * Adds one checkable row for the key, checked only when its exact "class.id" string is in the
	 * stored list. A group wildcard does not check the individual rows.
	 */
	private void addKeyToExpandableComposite(DataKey key, ILaunchConfiguration configuration) {
		Table table = null;
		if (key.getKeyClass().equals(DataKey.CLASS_SYSTEM)) {
			table = getTable(systemDataSettingsComposite);
		}
		else if (key.getKeyClass().equals(DataKey.CLASS_PROCESS)) {
			table = getTable(processDataSettingsComposite);
		}
		else if (key.getKeyClass().equals(DataKey.CLASS_THREAD)) {
			table = getTable(threadDataSettingsComposite);
		}

		if (table != null) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setData(key);
			item.setText(key.getName());
			// For example, a key with class X and id Y is checked when the list contains the
			// string "X.Y".
			item.setChecked(keyInConfiguration(key.getKeyClass() + "." + key.getId(), configuration));
		}
	}

	/**
	 * Returns the first Table found by a depth-first search of the children. If there is none, it
	 * builds a "Data Selection" group with a table and select/deselect buttons and returns the new
	 * table, so repeated calls on one section yield the same table.
	 */
	private Table getTable(Composite parent) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Table) {
				return (Table) children[i];
			}
			else if (children[i] instanceof Composite) {
				Table table = getTable((Composite) children[i]);
				if (table != null) {
					return table;
				}
			}
		}
			
		// Create new group
		Group group = new Group(parent, SWT.NONE);
		// Two columns: the table on the left and the button column on the right.
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		group.setLayout(gl);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setText("Data Selection");

		final Table table = new Table(group, SWT.CHECK | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		TableLayout layout = new TableLayout();
		table.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Sets the table height to roughly ten lines of the table's font.
		gd.heightHint = getDefaultFontHeight(table, 10);
		table.setLayoutData(gd);
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Only check box toggles change the stored key list, so plain row selection is
				// ignored.
				if (event.detail == SWT.CHECK) {
					updateLaunchConfigurationDialog();
				}
			}
		});

		// button composite
		Composite buttonComp = new Composite(group, SWT.NONE);
		buttonComp.setLayout(new GridLayout());
		buttonComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		((GridData) buttonComp.getLayoutData()).widthHint = 25;

		// Select all checkboxes
		Button selectAll = new Button(buttonComp, SWT.NONE);
		selectAll.setText("Select All");
		selectAll.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		selectAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].setChecked(true);
				}
				updateLaunchConfigurationDialog();
			}
		});

		// Deselect all checkboxes
		Button deSelectAll = new Button(buttonComp, SWT.NONE);
		deSelectAll.setText("Deselect All");
		deSelectAll.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deSelectAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].setChecked(false);
				}
				updateLaunchConfigurationDialog();
			}
		});

		// Lays out the parent again so the newly added group gets its size.
		parent.layout(true);
		return table;
	}

	/**
	 * Multiplies the line count by the height in points of the first FontData, using 10 when the
	 * font has no data. For example, 10 lines at 9 points gives 90.
	 */
	private static int getDefaultFontHeight(Control control, int lines) {
		FontData[] viewerFontData = control.getFont().getFontData();
		int fontHeight = 10;
		if (viewerFontData.length > 0) {
			fontHeight = viewerFontData[0].getHeight();
		}
		return lines * fontHeight;
	}
	
	/**
	 * Appends the "class.id" string of each checked row whose data is a DataKey, in table order.
	 */
	private void addIndiviualKeys(Composite container, ArrayList keyList){
		// If the section has no table yet, one is created here and nothing is added.
		Table table = getTable(container);

		TableItem[] items = table.getItems();
		for (int j = 0; j < items.length; j++) {
			if (items[j].getChecked()) {
				Object data = items[j].getData();
				if (data instanceof DataKey) {
					DataKey key = (DataKey) data;
					keyList.add(key.getKeyClass()+"."+key.getId());
				}
			}
		}
	}

	/**
	 * Recurses into each composite before setting the control's own state, so nested groups,
	 * tables and buttons all follow.
	 */
	private void setEnabledKeyControls(Composite parent, boolean enabled) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Composite) {
				setEnabledKeyControls((Composite) children[i], enabled);
			}
			children[i].setEnabled(enabled);
		}
	}

	/**
	 * This also makes sure the table exists, because getTable creates it when it is missing.
	 */
	private void clearKeyList(Composite parent) {
		Table table = getTable(parent);
		table.removeAll();
	}
	
	/**
	 * A plain membership test on the stored list: a wildcard such as "system.*" matches only the
	 * identical string, never individual keys. A missing attribute or a read failure gives false.
	 */
	private boolean keyInConfiguration(String keyId, ILaunchConfiguration configuration){
		try {
			List keyList = configuration.getAttribute("ATTR_DATAKEY_LIST", (List)null);
			if(keyList!=null){
				if(keyList.contains(keyId))
					return true;
			}
		}
		catch (CoreException e) {
			SysinfoLogUIPlugin.log(e);
		}
		return false;
	}
	
	/**
	 * Resolves the stored entries to DataKey objects from the target's model and reports whether
	 * any of them has the given class. It returns false when the target is unknown or the read
	 * fails.
	 */
	private boolean keyClassInConfiguration(String keyClass, ILaunchConfiguration configuration){
		try {
			ITargetDataElement system = SysinfoLogUtil.toSystemElement(configuration.getAttribute("ATTR_TARGET_NAME", (String) null));
			if (system == null) 
				return false;

			List keyList = configuration.getAttribute("ATTR_DATAKEY_LIST", (List)null);
			DataKey[] keys = SysinfoLogUtil.toDataKey(system.getTargetModel(), keyList);
			for(int i=0; i<keys.length; i++){
				DataKey key = keys[i];
				if(key.getKeyClass().equals(keyClass))
					return true;
			}
		}
		catch (CoreException e) {
			SysinfoLogUIPlugin.log(e);
		}
		return false;
	}

}
