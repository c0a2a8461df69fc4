package com.alrarix.tools.ide.apsinfo.ui.actions;

import com.alrarix.tools.ide.apsinfo.core.IAPSKeyList;
import com.alrarix.tools.ide.apsinfo.core.data.APSParameters;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionHelper;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionInfo;
import com.alrarix.tools.ide.apsinfo.core.data.APSSystemHelper;
import com.alrarix.tools.ide.apsinfo.core.data.TargetServiceApsInfo;
import com.alrarix.tools.ide.apsinfo.ui.ApsInfoUIPlugin;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;

import java.io.IOException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Action that allows the user to create a new partition.
 *
 */
public class CreatePartition extends AbstractTargetAPSAction
{	
	/**
	 * Called when the context menu item is picked.
	 */
	public void run(IAction action) 
	{
        // Captured before any dialog opens; the partition dialog reads its element from this copy.
        ISelection currentSelection = selection;
		
		// First, connect via a QConn Service to reach the APS service of the target
		TargetServiceApsInfo service = getAPSService();
		// getAPSService has already reported any error it showed, so just stop.
		if(service == null)
		{
			return;
		}
		
		// Grab the information necessary to create a partition.
		String [] partitionValues = getPartitionValues(currentSelection);
		if(partitionValues == null)
			return;
		
		try
		{
			// Order is name, budget percent, critical budget in ms, parent partition ID, as filled
			// in by okPressed.
			String retString = service.createPartition(partitionValues[0], 
					partitionValues[1],
					partitionValues[2],
					partitionValues[3]);
			// Same reply format as the thread actions: anything but "SUCCESS" is an error whose
			// text follows the first space.
			if(!(retString.equals("SUCCESS")))
			{
				// Some sort of error occurred.  Error is reported after a space.
				String error = retString.substring((retString.indexOf(" ") + 1));
				String [] dialogLabels = {"OK"};
				MessageDialog msg = new MessageDialog(part.getSite().getShell(),"Partition Creation Error", null, 
						"There was an error creating the partition.  " +
						"The error was \""+error+"\"", 1, dialogLabels, 0);
				msg.open();
			}
		} 
		catch (IOException e) 
		{
			// Called when there is an error communicating with the target.				
			ApsInfoUIPlugin.errorDialog(part.getSite().getShell(), "Internal Error", "Internal Error", e);
		}	
		
	}
	
	/**
	 * Creates a dialog box so the user can enter the new partition name and settings.
	 * @param currentSelection
	 * @return the partition settings, or null if the dialog was cancelled or no APS data is available
	 */
	private String [] getPartitionValues(ISelection currentSelection)
	{		
		String [] partitionSettings;
		
		Shell shell = ApsInfoUIPlugin.getDefault().getWorkbench()
		.getActiveWorkbenchWindow()
		.getShell();	
		
		// Make sure we have partition data available.
		if(!refreshAPSData())
		{
			// Must succeed first because createDialogArea reads apsPartitionInfo and apsSystemInfo
			// from the element without null checks.
			return null;
		}
		
		// Create dialog to allow user to set partition values.
		CreatePartitionDialog dlg = new CreatePartitionDialog(
				shell,"Create New Partition", currentSelection);
		// Blocks until the dialog closes, so the values read next are final.
		dlg.open();
		// Null unless OK was pressed, since only okPressed assigns the array; closing the window
		// also yields null.
		partitionSettings = dlg.getPartitionValues();
		return partitionSettings;
	}
	
	/**
	 * Allows the user to type in a new partition/parent and choose budget settings.
	 */
	class CreatePartitionDialog extends Dialog
	{
		private String [] partitionSettings;
		private APSPartitionInfo[] pinfo;
		private Spinner budgetSnr;
		private ProgressBar budgetSlider;
		private Spinner criticalSnr;
		private ProgressBar criticalSlider;
		private Combo parentPart;
		private Text partitionName;
		private String title;
		private Object first;		
		
		/**
		 * Constructor for the create partition dialog.
		 * @param parent
		 * @param theTitle
		 * @param currentSelection
		 */
		public CreatePartitionDialog(Shell parent, String theTitle, ISelection currentSelection)
		{
			super(parent);
			title = theTitle;
			// Assumes a structured selection; run only gets here after getAPSService accepted it.
			first = ((IStructuredSelection) currentSelection).getFirstElement();
		}
		
		/**
		 * Overrides Dialog.
		 */
		@Override
		protected Control createDialogArea(Composite parent)
		{
			getShell().setText(title);
			
			// Create the main composite for the dialog.
			Composite pcomp = (Composite) super.createDialogArea(parent);
			Label l;
			Composite c;
			Composite composite = new Composite(pcomp, SWT.NONE);
			// Two columns: a label followed by its control.
			GridLayout layout = new GridLayout(2, false);
			l = new Label(composite, SWT.NONE);
			l.setText("Partition Name:");
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);	
			
			// This control allows the user to enter a new partition name.
			partitionName = new Text(composite, SWT.BORDER);
			partitionName.setLayoutData(gd);
			composite.setLayout(layout);
			l = new Label(composite, SWT.NONE);
			l.setText("Parent Partition:");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			
			// This control allows the user to choose the parent of the new partition.
			parentPart = new Combo(composite,SWT.READ_ONLY);
			parentPart.setLayoutData(gd);
			
			// Gets all of the partition info.
			pinfo = (APSPartitionInfo[]) ((ITargetDataElement) first)
					.getData(IAPSKeyList.apsPartitionInfo);
			
			// Adds parent names to combo box
			for(int i = 0; i < pinfo.length; i++)
			{
				// Names double as data keys, so two partitions with the same name share one entry
				// and the later ID wins.
				String partName = APSPartitionHelper.getName(pinfo[i]);
				parentPart.add(partName);
				// Easy way to keep track of partition IDs since they are hidden from the user.
				parentPart.setData(partName, Integer.toString(APSPartitionHelper.getID(pinfo[i])));
			}
			
			// Used to adjust the budget slider and spinner when the parent partition
			// changes.
			parentPart.addSelectionListener(new SelectionAdapter() 
			{
					@Override
					public void widgetSelected(SelectionEvent e) 
					{
						// The selection index matches the pinfo index because items were added in
						// array order.
						int percent = APSPartitionHelper.getBudgetPercent(
								pinfo[parentPart.getSelectionIndex()]);
						
						// If the percent is 0, there is no more budget to allow
						// new partitions.
						if(percent == 0)
						{
							budgetSnr.setEnabled(false);
							budgetSlider.setEnabled(false);
						}
						else
						{
							budgetSnr.setEnabled(true);
							budgetSlider.setEnabled(true);
							// Spinner and bar get the same maximum so the bar can mirror the
							// spinner value.
							budgetSnr.setMaximum(percent);
							budgetSlider.setMaximum(percent);
						}
					}
			});
			// select() fires no selection event, so the initial ranges below are set directly from
			// pinfo[0]. Assumes at least one partition, otherwise the index is -1.
			parentPart.select(0);
			c = new Composite(composite, SWT.NONE);
			// Three columns per row: label, bar, spinner, used for both budget rows.
			layout = new GridLayout(3, false);
			layout.marginRight = 0;
			layout.marginLeft = 0;
			layout.marginTop = 0;
			layout.marginBottom = 0;
			layout.marginWidth = 0;
			c.setLayout(layout);
			gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = 2;
			c.setLayoutData(gd);
			l = new Label(c, SWT.NONE);
			l.setText("Partition Budget:");
			// The bar only displays; the spinner is the input and pushes its value into the bar.
			budgetSlider = new ProgressBar(c, SWT.SMOOTH);
			budgetSlider.setMinimum(0);
			budgetSlider.setMaximum(APSPartitionHelper.getBudgetPercent(
					pinfo[parentPart.getSelectionIndex()]));
			budgetSlider.setSelection(0);
			budgetSlider.addPaintListener(new PaintListener()
					{

						/**
						 * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
						 */
						public void paintControl(PaintEvent e) 
						{
							// Little label trick to display the percentage in the middle of the progress bar.
							String value = new StringBuilder().append(
									budgetSlider.getSelection()).append(
											"% (max ").append(
													budgetSlider.getMaximum()).append("%)").toString();
							// Centres the text, e.g. bar width 200 and text width 60 put it at x =
							// 70.
							Point p = e.gc.textExtent(value);
							Rectangle r = budgetSlider.getBounds();
							Color oldForeground = e.gc.getForeground();
							e.gc.setForeground(budgetSlider.getDisplay().getSystemColor(
									SWT.COLOR_WHITE));
							e.gc.drawText(value, (r.width - p.x) / 2,
									(r.height - p.y) / 2, true);
							e.gc.setForeground(oldForeground);							
						}
						
					}
			);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			budgetSlider.setLayoutData(gd);
			budgetSnr = new Spinner(c, SWT.NONE);
			budgetSnr.setMinimum(0);
			budgetSnr.setSelection(0);
			budgetSnr.setMaximum(APSPartitionHelper.getBudgetPercent(
					pinfo[parentPart.getSelectionIndex()]));
			budgetSnr.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {

					// Only spinner changes reach the bar; nothing flows back.
					budgetSlider.setSelection(budgetSnr.getSelection());

				}
			});
			gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			budgetSnr.setLayoutData(gd);
			
			// Now get the critical time of the partition.
			APSParameters params = (APSParameters)((ITargetDataElement)first).getData(IAPSKeyList.apsSystemInfo);
			l = new Label(c, SWT.NONE);
			l.setText("Partition Critical Budget:");
			criticalSlider = new ProgressBar(c, SWT.SMOOTH);
			criticalSlider.setMinimum(0);
			// Maximum critical budget in ms is window size divided by cycles, truncated, e.g. 100
			// and 3 give 33. Zero cycles gives Infinity, which the cast turns into
			// Integer.MAX_VALUE.
			criticalSlider.setMaximum((int)((double)APSSystemHelper.getWindowSize(params) 
					/ APSSystemHelper.getCycles(params)));
			criticalSlider.setSelection(0);
			criticalSlider.addPaintListener(new PaintListener()
					{

						/**
						 * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
						 */
						public void paintControl(PaintEvent e) 
						{
							// Little label trick to display the value in the middle of the progress bar.
							String value = new StringBuilder().append(
									criticalSlider.getSelection()).append(
											"ms (max ").append(
													criticalSlider.getMaximum()).append("ms)").toString();
							Point p = e.gc.textExtent(value);
							Rectangle r = criticalSlider.getBounds();
							Color oldForeground = e.gc.getForeground();
							e.gc.setForeground(criticalSlider.getDisplay().getSystemColor(
									SWT.COLOR_WHITE));
							e.gc.drawText(value, (r.width - p.x) / 2,
									(r.height - p.y) / 2, true);
							e.gc.setForeground(oldForeground);							
						}
						
					}
			);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			criticalSlider.setLayoutData(gd);
			criticalSnr = new Spinner(c, SWT.NONE);
			criticalSnr.setMinimum(0);
			criticalSnr.setSelection(0);
			// Same bound as the bar so both stay in step.
			criticalSnr.setMaximum((int)((double)APSSystemHelper.getWindowSize(params)
					/ APSSystemHelper.getCycles(params)));
			criticalSnr.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {

					criticalSlider.setSelection(criticalSnr.getSelection());

				}
			});
			gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			criticalSnr.setLayoutData(gd);
			return composite;	
		}
		
		/**
		 * Overrides Dialog.
		 */
		@Override
		protected void cancelPressed( )
		{
			// Makes getPartitionValues return null, which run treats as abort.
			partitionSettings = null;
			super.cancelPressed();
		}
		
		/*
		 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
		 */
		@Override
		protected void okPressed()
		{
			// Widgets are read before super.okPressed closes the dialog and disposes them.
			partitionSettings = new String[4];
			
			partitionSettings[0] = partitionName.getText();
			partitionSettings[1] = Integer.toString(budgetSnr.getSelection());
			partitionSettings[2] = Integer.toString(criticalSnr.getSelection());
			String parentName = parentPart.getItem(parentPart.getSelectionIndex());
			// The ID is found by visible name, since IDs are stored as Combo data keyed by name.
			String parentId = (String)parentPart.getData(parentName);
			partitionSettings[3] = parentId;
			super.okPressed();
		}
		
		/**
		 * Returns the new partition values input from the user.
		 * @return the partition name, budget, critical budget and parent ID, or null if cancelled
		 */
		public String [] getPartitionValues()
		{
			return partitionSettings;
		}
		
	}
}
