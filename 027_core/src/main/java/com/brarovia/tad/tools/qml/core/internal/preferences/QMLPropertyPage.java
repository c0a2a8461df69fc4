/*
 * Project property page that edits the project's whitelisted QML identifiers through a list
 * editor. populateContent reads the project's set, sorts it case-insensitively and writes it as
 * one comma-joined string into a plugin-wide store key, from which the editor loads. performOk
 * reverses that path: it stores the editor's items into the key, splits them and hands the
 * resulting set back to the project preferences. The add and remove buttons are rerouted to local
 * handlers that validate identifiers and keep the list sorted.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.QMLPreferenceManager;
import com.brarovia.tad.tools.qml.core.QMLProjectPreferences;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class QMLPropertyPage extends PropertyPage {

	private IdentifierListEditor listEditor;
	private IPreferenceStore store;
	private QMLProjectPreferences QMLPreferences;
	
	/**
	 * Matches dot-separated segments that each start with a letter, '_' or '$'; e.g. "Qt.quick_1"
	 * matches, while "1abc" or "a..b" does not.
	 */
	private static final Pattern IDENTIFIER_NAME_PATTERN = 
		Pattern.compile("[a-zA-Z_\\$][a-zA-Z0-9_\\$]*(\\.[a-zA-Z_\\$][a-zA-Z0-9_\\$]*)*");
	
	private static final Comparator<String> COMPARATOR= new Comparator<String>() {
		public int compare(String s1, String s2) {
			return s1.compareToIgnoreCase(s2);
		}
	};

	@Override
	protected Control createContents(Composite parent)
	{
		setTitle("QML Properties");
		
		Composite main = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		main.setLayoutData(gridData);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		main.setLayout(layout);
		
		listEditor = new IdentifierListEditor(PreferenceConstants.PREF_WHITELIST_IDENTIFIERS, "Whitelisted QML Identifiers:", main);
		// The editor's store is the plugin store, not a project store, so the key serves as a
		// staging area between the project preferences and the list widget.
		store = QMLCorePlugin.getDefault().getPreferenceStore();
		listEditor.setPreferenceStore(store);
		
		populateContent();
		
		return main;
	}
	
	@Override
	protected void performDefaults() {

		// Loads the initializer's default for the key, an empty string, so the list is cleared.
		listEditor.loadDefault();

		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		
		listEditor.store();
		
		// read back the list just written to the store
		String value = store.getString(PreferenceConstants.PREF_WHITELIST_IDENTIFIERS);
		
		String identifiers[];
		
		// Needed because "".split(",") yields one empty element, which would otherwise whitelist
		// an empty identifier.
		if (value.length() > 0) {
			
			identifiers = value.split(",");	
		} else {
			
			identifiers = new String[0];
		}
				
		Set<String> whitelisted = new HashSet<String>();
		whitelisted.addAll(Arrays.asList(identifiers));
		
		QMLPreferences.setWhitelistedSymbols(whitelisted);
		return true;
	}
	
	private void populateContent() {

		// The element is cast to a project; this is where QMLPreferences is set, and performOk
		// relies on it.
		IProject project = (IProject) getElement();
		
		QMLPreferences = QMLPreferenceManager.getInstance().getPreferences(project);
		Set<String> identifiers = QMLPreferences.getWhitelistedSymbols();
		
		List<String> myList = new ArrayList<String>();
		myList.addAll(identifiers);
		Collections.sort(myList, COMPARATOR);
		
		StringBuffer sb = new StringBuffer();
		int total = myList.size();
		for (int i = 0; i < total; i++) {
			
			sb.append(myList.get(i));
			// Adds a separator only between items, e.g. {"b","A","c"} becomes "A,b,c".
			if (i < total -1) {
				
				sb.append(",");
			}
		}
		
		store.setValue(PreferenceConstants.PREF_WHITELIST_IDENTIFIERS, sb.toString());
		listEditor.load();
	}
	
	private class IdentifierListEditor extends ListEditor
	{
		public IdentifierListEditor(String name, String label, Composite parent)
		{
			super(name, label, parent);
		}

		/**
		 * Inverse of parseString: joins items with commas and no trailing separator; an empty
		 * array gives an empty string.
		 */
		@Override
		protected String createList(String[] items)
		{
			StringBuffer sb = new StringBuffer();
			
			int totalItems = items.length;
			for (int i = 0; i < totalItems; i++) {

				sb.append(items[i]);
				if (i < totalItems -1) {

					sb.append(",");
				}
			}
			return sb.toString();
		}

		@Override
		protected String getNewInputObject() {

			InputDialog id = new InputDialog(getShell(), "QML Identifier", "Please enter a new identifier:", "", null);
			if (id.open() == Dialog.OK) {
				return id.getValue();
			}
			
			return null;
		}

		@Override
		protected String[] parseString(String stringList) {

			if (stringList.length( )> 0) {

				return stringList.split(",");
			}
			return new String[0];
		}
		
		
		// The platform's own add and remove handlers are private: the buttons are routed here.
		@Override
		public Composite getButtonBoxControl(Composite parent) {
			Composite box = super.getButtonBoxControl(parent);
			for (org.eclipse.swt.widgets.Button button : new org.eclipse.swt.widgets.Button[] { getAddButton(), getRemoveButton() }) {
				for (org.eclipse.swt.widgets.Listener l : button.getListeners(SWT.Selection)) {
					button.removeListener(SWT.Selection, l);
				}
				// One shared listener dispatches on the source widget; earlier selection listeners
				// are removed first, so each button is left with only this handler.
				button.addListener(SWT.Selection, e -> { if (e.widget == getAddButton()) addPressed(); else removePressed(); });
			}
			return box;
		}

		protected void addPressed() {
			
			// Marks the field as edited, so storing writes the list instead of resetting the key
			// to its default.
			setPresentsDefaultValue(false);
			
			String input = getNewInputObject();
			if (input != null) {

				Matcher matcher = IDENTIFIER_NAME_PATTERN.matcher(input);
				if (!matcher.matches()) {
					
					MessageDialog.openError(getShell(),
							"Error", "Invalid identifier");
					return;
					
				}
				
				org.eclipse.swt.widgets.List list = getList();

				List<String> items = Arrays.asList(list.getItems());
				// The duplicate check is case-sensitive, so "Foo" can coexist with "foo".
				if (!items.contains(input)) {

					int totalItems = list.getItemCount();

					// keep the list sorted case-insensitively
					int index = 0;
					// Advances past every item not greater than the input, ignoring case; e.g.
					// with [alpha, Gamma], "beta" stops at 1 and is inserted between them.
					while (index < totalItems && input.compareToIgnoreCase(list.getItem(index)) >= 0) {
						index++;
					}
					list.add(input, index);
					selectionChanged();
				} else {
					MessageDialog.openError(getShell(),
							"Error", "Duplicate identifier");
				}

			} 
		}
		
		protected void removePressed() {
			
			setPresentsDefaultValue(false);
			
			org.eclipse.swt.widgets.List list = getList();
			int[] indices = list.getSelectionIndices();
			if (indices.length > 0) {

				// Removes all selected rows at once; with nothing selected, the list is left as
				// is.
				list.remove(indices);
				selectionChanged();
			}
		}
	}

	

}
