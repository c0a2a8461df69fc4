/*
 * A labeled search box that turns typed text into a lowercased substring automaton for a message
 * regex filter. The filter is attached while text is present and detached when the box is blank.
 * Invalid patterns turn the box red and keep the previous automaton.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.filter.MessageRegexFilter;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.RegExp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class IncrementalSearchPanel extends AbstractFilterPanel<MessageRegexFilter> implements ModifyListener
{

	/**
	 * In the brics automaton syntax "@" matches any string, so wrapping the text in it gives a
	 * contains match.
	 */
	private static final String ANY_STRING = "@";
	
	private Text searchBox;
	private boolean hasError;
	private Label label;

	public IncrementalSearchPanel(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		
		setFilter(new MessageRegexFilter());
		
		label = new Label(this, SWT.NONE);
		searchBox = new Text(this, SWT.SEARCH | SWT.BORDER);
		searchBox.setMessage("type filter text");
		searchBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		searchBox.addModifyListener(this);
		
		GridData gridData = new GridData();
		gridData.minimumWidth = 200;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		searchBox.setLayoutData(gridData);
	}

	public void modifyText(ModifyEvent ev) {
		// Lowercased before the pattern is built; for example, typing "Err" yields "@err@".
		String filterText = searchBox.getText().toLowerCase();
		String computedRegex;
		// Whitespace-only input counts as empty, but non-blank text is used untrimmed.
		if (filterText.trim().length() > 0) {
			computedRegex = ANY_STRING + filterText + ANY_STRING;
			try {
				RegExp regExp = new RegExp(computedRegex);
				Automaton automaton = regExp.toAutomaton();
				getFilter().setFilterAutomaton(automaton);
				
				searchBox.setToolTipText("Computed Regex: " + computedRegex);
				
				ensureAttached();
				
				// Restores the normal color only after an earlier error, which avoids redundant
				// setForeground calls.
				if (hasError) {
					hasError = false;
					searchBox.setForeground(searchBox.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
				}
			} catch(IllegalArgumentException e) {
				hasError = true;
				searchBox.setForeground(searchBox.getDisplay().getSystemColor(SWT.COLOR_RED));
				searchBox.setToolTipText("Computed Regex: " + computedRegex + "\n" + e.getMessage());
			}
		} else {
			getFilter().setFilterAutomaton(null);
			searchBox.setToolTipText("Computed Regex: " + ANY_STRING);
			ensureDetached();
		}

		// The viewer is refreshed on every edit, including failed ones.
		getViewer().refresh();
	}
	
	public void setText(String value)
	{
		label.setText(value + ":");
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		label.setEnabled(enabled);
		searchBox.setEnabled(enabled);
		super.setEnabled(enabled);
	}
}
