/*
 * A labeled read-only combo that limits a viewer to items whose property equals the chosen value,
 * with an "All" entry that lifts the limit. The listener callback rebuilds the combo on the
 * display thread from the current set of distinct values and keeps the earlier choice if it still
 * exists. Choosing an entry updates the match filter, attaches it only for a real value, then
 * refreshes the viewer.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.filter.PropertyMatchFilter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DerivedCategoryFilter<ItemType, PropertyType> extends AbstractFilterPanel<PropertyMatchFilter<ItemType, PropertyType>> implements ModifyListener,
		IUniquePropertyListener<String>
{
	private static final String MATCH_ALL_ENTRY = "All";
	
	private Label label;
	private Combo selector;

	private static class StringAndNullComparator implements Comparator<String>
	{
		private int nullValue;
		
		/**
		 * Construct an instance of this sort comparator. 
		 * 
		 * @param nullsFirst if true, nulls should show up first, if false
		 * 					 then nulls should show up last
		 */
		public StringAndNullComparator(boolean nullsFirst)
		{
			// This is the sign returned when the left operand is null; the opposite sign is
			// returned when only the right one is null.
			this.nullValue = nullsFirst ? -1 : 1;
		}

		public int compare(String a, String b)
		{
			int result = 0;
			
			if( a != null && b != null )
			{
				// The comparison ignores case, so "Err" and "err" sort together.
				result = a.compareToIgnoreCase(b);
			}
			else if( a == null )
			{
				result = nullValue;
			}
			else
			{
				result = -nullValue;
			}
			
			return result;
		}
	}
	
	public DerivedCategoryFilter(Composite parent)
	{
		super(parent, SWT.NONE);
		
		setLayout(new GridLayout(2, false));
		label = new Label(this, SWT.NONE);
		selector = new Combo(this, SWT.READ_ONLY);
		selector.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		selector.setItems(new String[]{MATCH_ALL_ENTRY});
		selector.select(0);
		selector.addModifyListener(this);
		
		setFilter(new PropertyMatchFilter<ItemType, PropertyType>());
	}
	
	public void setText(String labelText)
	{
		label.setText(labelText + ":");
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		label.setEnabled(enabled);
		selector.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void uniquePropertyChanged(final Set<String> keySet)
	{
		// Checked before posting as well, since getDisplay fails on a disposed widget.
		if( selector.isDisposed() )
			return;
		
		selector.getDisplay().asyncExec(new Runnable() {
			public void run()
			{
				if( selector.isDisposed() )
					return;
				
				int previouslySelectedIndex = selector.getSelectionIndex();
				String previouslySelectedValue = null;
				
				if( previouslySelectedIndex != -1 )
					previouslySelectedValue = selector.getItem(previouslySelectedIndex);
				
				// One extra slot stays null and sorts first; it becomes the "All" entry
				String[] keyArray = keySet.toArray(new String[keySet.size() + 1]);
				// Example: keys {b, A} give [b, A, null], which sorts to [null, A, b] and is shown
				// as [All, A, b]; an earlier choice of b is found at index 2, which stays valid
				// after slot 0 is replaced.
				Arrays.sort(keyArray, COMBO_COMPARATOR);
				int newSelectedIndex = 0;
				
				if( previouslySelectedValue != null )
				{
					newSelectedIndex = Arrays.binarySearch(keyArray, previouslySelectedValue, COMBO_COMPARATOR);

					// A value that is no longer present gives a negative search result and falls
					// back to All.
					if( newSelectedIndex < 0 )
						newSelectedIndex = 0;
				}
				
				keyArray[0] = MATCH_ALL_ENTRY;
				selector.setItems(keyArray);
				selector.select(newSelectedIndex);
			}
		});
	}
	
	public void modifyText(ModifyEvent e)
	{
		String newBufferSet = null;
		
		int selectedIndex = selector.getSelectionIndex();
		if( selectedIndex != -1 )
		{
			String selected = selector.getItem(selectedIndex);
			if( !selected.equals(MATCH_ALL_ENTRY) )
				newBufferSet = selected;
		}

		// The filter's value is null whenever All is in effect, so the filter is only touched on a
		// real change.
		String oldBufferSet = getFilter().getMatchingPropertyValue();
		
		if((newBufferSet == null && oldBufferSet != null) ||
		   (newBufferSet != null && !newBufferSet.equals(oldBufferSet)))
		{
			// Choosing All detaches the filter rather than matching against null.
			if( newBufferSet != null )
				ensureAttached();
			else
				ensureDetached();
			
			getFilter().setMatchingPropertyValue(newBufferSet);
			getViewer().refresh();
		}
	}

	private static StringAndNullComparator COMBO_COMPARATOR = new StringAndNullComparator(true /* nulls first */);
}
