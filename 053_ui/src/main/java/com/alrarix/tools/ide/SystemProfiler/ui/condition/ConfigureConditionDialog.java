package com.alrarix.tools.ide.SystemProfiler.ui.condition;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.condition.IConditionManager;
import com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.core.condition.TraceEventCondition;

import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lists the conditions of a condition manager, removes them, and adds event conditions made from
 * an event class, an event code and an owner of the given trace.
 */
public class ConfigureConditionDialog extends Dialog {
	final IConditionManager fManager;
	final ITraceEventProvider fProvider;
	ITraceElement[] fElements;
	ListViewer fList;
	Text fName;
	Combo fClass;
	Text fCode;
	Combo fOwner;

	public ConfigureConditionDialog(IConditionManager manager, ITraceEventProvider provider, Shell shell) {
		super(shell);
		fManager = manager;
		fProvider = provider;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Configure Conditions");
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// There is only one button, with OK's id and the Close label. Adds and removes take effect
		// on the manager at once, so there is nothing to cancel.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));

		fList = new ListViewer(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 120;
		gd.widthHint = 320;
		fList.getControl().setLayoutData(gd);
		ConditionLabelProvider labels = new ConditionLabelProvider();
		labels.setEventProvider(fProvider);
		fList.setContentProvider(new ConditionContentProvider());
		fList.setLabelProvider(labels);
		fList.setInput(fManager);
		Button remove = new Button(area, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Every selected condition is removed from the manager before the list is
				// refreshed.
				for (Iterator it = ((IStructuredSelection) fList.getSelection()).iterator(); it.hasNext();)
					fManager.removeCondition((ITraceEventCondition) it.next());
				fList.refresh();
			}
		});

		Group group = new Group(area, SWT.NONE);
		group.setText("New condition");
		group.setLayout(new GridLayout(2, false));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		group.setLayoutData(gd);
		// label returns the group, not the label. Each label and the field after it fill one row
		// of the two-column grid.
		fName = new Text(label(group, "Name:"), SWT.BORDER);
		fName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fClass = new Combo(label(group, "Event class:"), SWT.READ_ONLY);
		fClass.add("Any");
		// After "Any", entry k is class CLASS_CONTROL + k - 1.
		for (int c = TraceCodes.CLASS_CONTROL; c <= TraceCodes.CLASS_COMM; c++)
			fClass.add(c + " " + TraceCodes.getClassName(c));
		fClass.select(0);
		fCode = new Text(label(group, "Event code (empty for any):"), SWT.BORDER);
		fCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fOwner = new Combo(label(group, "Owner:"), SWT.READ_ONLY);
		fOwner.add("Any");
		// The owner combo follows this array shifted by one for "Any": combo index i + 1 is
		// fElements[i].
		fElements = fProvider.getTraceElementManager().getAllElements();
		for (int i = 0; i < fElements.length; i++)
			fOwner.add(fElements[i].getFullName());
		fOwner.select(0);
		Button add = new Button(group, SWT.PUSH);
		add.setText("Add");
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addCondition();
			}
		});
		return area;
	}

	/**
	 * Adds the label and returns the parent, so the caller creates its field in the same parent
	 * right after the label.
	 */
	private static Composite label(Composite parent, String text) {
		new Label(parent, SWT.NONE).setText(text);
		return parent;
	}

	void addCondition() {
		String name = fName.getText().trim();
		// -1 means any code. It stays -1 when the field is empty.
		int code = -1;
		// The code is checked before the name, so a bad code is reported first even when the name
		// is empty too.
		try {
			if (!fCode.getText().trim().isEmpty())
				code = Integer.decode(fCode.getText().trim());
		} catch (NumberFormatException e) {
			MessageDialog.openError(getShell(), "Invalid condition", "The event code must be a number.");
			return;
		}
		if (name.isEmpty()) {
			MessageDialog.openError(getShell(), "Invalid condition", "The condition needs a name.");
			return;
		}
		// Index 0 ("Any") becomes -1. Any other selection index is stored as the class number
		// itself.
		int eventClass = fClass.getSelectionIndex() == 0 ? -1 : fClass.getSelectionIndex();
		// null owners means any owner. This covers "Any" at index 0 and also no selection (-1).
		ITraceElement[] owners = fOwner.getSelectionIndex() <= 0 ? null
				: new ITraceElement[] { fElements[fOwner.getSelectionIndex() - 1] };
		fManager.addCondition(new TraceEventCondition(name, owners, eventClass, code));
		fList.refresh();
		// Only the name is cleared. Class, code and owner stay as they are for the next condition.
		fName.setText("");
	}
}
