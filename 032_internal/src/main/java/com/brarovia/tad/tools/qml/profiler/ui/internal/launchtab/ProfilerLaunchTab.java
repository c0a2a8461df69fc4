/*
 * Provides the profiler tab of a launch configuration dialog. When
 * ProfilerUIPlugin.CSPROFILER_ENABLE is false, the tab shows only a notice, and update,
 * initializeFrom and performApply return at once. Otherwise it reads QmlJsDebugPlugin's core
 * preference store to show whether debugging is enabled and on which port. It adds a button to
 * edit those preferences and a checkbox for profiling from launch. The profileFromStart field
 * carries the checkbox state: initializeFrom loads it from the configuration, performApply stores
 * it, and update copies it back into the widget.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.launchtab;

import com.alrarix.tools.ide.qde.ui.launch.QDEAbstractToolLaunchTab;
import com.brarovia.tad.tools.qml.javascript.debug.internal.QmlJsDebugPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ProfilerLaunchTab extends QDEAbstractToolLaunchTab
{
   /**
    * Launch configuration attribute holding the checkbox state; a configuration without it is read
    * as false.
    */
   public static String PROFILE_FROM_START_ATTRIBUTE = "com.brarovia.tad.tools.qml.profiler.profileFromStart";
   private Label messageLabel;
   private Button profileFromStartCheckbox;
   /**
    * Holds the checkbox state apart from the widget, so initializeFrom and setDefaults can set it
    * and update can push it into the checkbox.
    */
   private boolean profileFromStart = false;
   
   public ProfilerLaunchTab()
   {
      setHelpContextId("com.brarovia.tad.tools.qml.help.profiler_launch_tab"); //$NON-NLS-1$
   }

   public void createControl(Composite parent)
   {
      // Scrolling wrapper that keeps the content reachable when the dialog is smaller than it; it
      // becomes the tab's control at the end of this method.
      ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL
            | SWT.V_SCROLL);

      Composite root = new Composite(sc, SWT.NONE);
      GridLayout rootLayout = new GridLayout();
      rootLayout.numColumns = 1;
      rootLayout.marginLeft = 3;
      rootLayout.marginTop = 5;
      root.setLayout(rootLayout);

      sc.setContent(root);
      sc.setExpandHorizontal(true);
      sc.setExpandVertical(true);
      
      // With the profiler disabled, only the notice label is created and profileFromStartCheckbox
      // stays null. The early returns in update and the other entry points keep that null from
      // being touched.
      if (!ProfilerUIPlugin.CSPROFILER_ENABLE)
      {
        messageLabel = new Label(root, SWT.WRAP);
        messageLabel.pack();
        messageLabel.setText(Messages.ProfilerLaunchTab_Cascades_Profiler_is_disabled);
      }
      else
      {  
         Group group = new Group(root, SWT.SHADOW_ETCHED_IN);
         GridData gridData = new GridData();
         gridData.horizontalAlignment = SWT.FILL;
         gridData.grabExcessHorizontalSpace = true;
         gridData.grabExcessVerticalSpace = false;
         gridData.verticalAlignment = SWT.FILL;
         group.setLayoutData(gridData);
         group.setText(Messages.ProfilerLaunchTab_Global_Settings);
   
         GridLayout groupRootLayout = new GridLayout();
         // Two columns: the status label fills the first, and the Edit button sits in the second.
         groupRootLayout.numColumns = 2;
         groupRootLayout.marginLeft = 3;
         groupRootLayout.marginTop = 5;
         group.setLayout(groupRootLayout);      
   
         messageLabel = new Label(group, SWT.WRAP);
         gridData = new GridData();
         gridData.horizontalAlignment = SWT.FILL;
         gridData.verticalIndent = 5;
         gridData.grabExcessHorizontalSpace = true;
         gridData.grabExcessVerticalSpace = false;
         gridData.verticalAlignment = GridData.CENTER;
         messageLabel.setLayoutData(gridData);
         messageLabel.pack();
   
         Button openButton = new Button(group, SWT.PUSH);
         gridData = new GridData();
         gridData.horizontalAlignment = GridData.END;
         gridData.grabExcessHorizontalSpace = false;
         gridData.grabExcessVerticalSpace = false;
         gridData.horizontalAlignment = GridData.CENTER;
         gridData.verticalAlignment = GridData.CENTER;
         openButton.setLayoutData(gridData);
         openButton.setText(Messages.ProfilerLaunchTab_Edit);
         openButton.addSelectionListener(new SelectionAdapter()
         {
            public void widgetSelected(SelectionEvent e)
            {
               // Opens the preference page by its id. The dialog is modal, so update runs after it
               // closes and reloads the port and enabled flag the user may have changed.
               PreferenceDialog dialog = PreferencesUtil
                     .createPreferenceDialogOn(getShell(),
                           "com.brarovia.tad.tools.qml.javascript.debug.internal.ui.debug.pref.page",
                           null, null);
               dialog.open();
               update();
            }
         });
         openButton.pack();
           
         // The checkbox is parented to root, not the group, so it appears below the settings
         // group.
         profileFromStartCheckbox = new Button(root, SWT.CHECK);
         profileFromStartCheckbox.setText(Messages.ProfilerLaunchTab_Start_during_launch);
         profileFromStartCheckbox.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(SelectionEvent e) {
             // Sets the field first, then syncs the widgets through update, then calls
             // updateLaunchConfigurationDialog so the dialog notices the tab changed and can offer
             // Apply.
             profileFromStart = profileFromStartCheckbox.getSelection();
             
             update();
             updateLaunchConfigurationDialog();
           }
         });
         
         // Fills in the label text and the checkbox state once all widgets exist.
         update();
         profileFromStartCheckbox.pack();
         group.pack();
      }
      
      root.pack();
      sc.pack();

      setControl(sc);
   }

   private void update()
   {
     if (!ProfilerUIPlugin.CSPROFILER_ENABLE)
         return;
     
     // The port is shown only when debugging is enabled; the enabled message is a format string
     // that receives it as an Integer.
     int port = QmlJsDebugPlugin.getCorePreferenceStore().getInt(
           "com.brarovia.tad.tools.qml.javascript.debug.debug_port"); //$NON-NLS-1$
     boolean enabled = QmlJsDebugPlugin.getCorePreferenceStore().getBoolean(
           "com.brarovia.tad.tools.qml.javascript.debug.debug_enabled"); //$NON-NLS-1$

     if (enabled)
     {
        messageLabel
              .setText(String.format(
                    Messages.ProfilerLaunchTab_Profiler_is_enabled,
                    Integer.valueOf(port)));
     }
     else
        messageLabel.setText(Messages.ProfilerLaunchTab_Profiler_is_disabled);
     
     profileFromStartCheckbox.setSelection(profileFromStart);
   }

   public void initializeFrom(ILaunchConfiguration config)
   {
      if (!ProfilerUIPlugin.CSPROFILER_ENABLE)
         return;
            
      // A configuration that cannot be read is treated like one without the attribute, so
      // profiling from launch stays off.
      try {
        profileFromStart = config.getAttribute(PROFILE_FROM_START_ATTRIBUTE, false);
      } catch (CoreException e) {
      profileFromStart = false;
      }
      update();
   }

   public void performApply(ILaunchConfigurationWorkingCopy config)
   {
     if (!ProfilerUIPlugin.CSPROFILER_ENABLE)
         return;
     
     config.setAttribute(PROFILE_FROM_START_ATTRIBUTE, profileFromStart);
   }

   /**
    * Unlike the other entry points, this method does not check CSPROFILER_ENABLE. It may run
    * before createControl, so update is called only once the checkbox exists.
    */
   public void setDefaults(ILaunchConfigurationWorkingCopy config)
   {
      // Profile from start is disabled by default
      profileFromStart = false;
      if (profileFromStartCheckbox != null)
         update();
   }
}
