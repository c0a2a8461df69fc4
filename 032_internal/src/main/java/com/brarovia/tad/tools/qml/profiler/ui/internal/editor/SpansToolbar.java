/*
 * Builds the toolbar for the spans view and keeps its buttons in step with the profiler model in
 * both directions. Selection listeners on each item call into the editor or the model: save
 * window, idle toggle, traverse mode, previous/next span, and zoom around the window's centre.
 * Property-change listeners registered on the model and its type tree model re-enable or re-check
 * the items when the model reports a change. Previous and next start disabled and become usable
 * only after a selection or traverse-mode event; the zoom items and the save, mode and idle items
 * likewise change state only on timeWindow and data events.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TraverseMode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

class SpansToolbar extends AbstractToolbar
{
   /**
    * The model is fetched once from the editor in the constructor, and that same instance is used
    * by every listener below.
    */
   private final ProfilerEditor editor;
   private final ProfilerModel model;
   private final ToolItem itemSaveTimewindow;
   private final ToolItem itemMode;
   private final ToolItem itemShowIdle;
   private final ToolItem itemPrevious;
   private final ToolItem itemNext;
   private final ToolItem itemZoomIn;
   private final ToolItem itemZoomOut;

   SpansToolbar(Composite toolbarComposite, ProfilerEditor _editor)
   {
      this.editor = _editor;
      model = editor.getModel();

      // toolbar is the field inherited from AbstractToolbar; WRAP lets the items flow onto more
      // rows when the composite is narrow.
      toolbar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.WRAP | SWT.RIGHT);
      toolbar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

      // Save time window tool item
      itemSaveTimewindow = new ToolItem(toolbar, SWT.PUSH);
      itemSaveTimewindow.setImage(ProfilerUIPlugin.getImage("icons/save_timewindow.png")); //$NON-NLS-1$
      itemSaveTimewindow.setToolTipText(Messages.ProfilerEditor_Tooltip_Save_Window_As);
      itemSaveTimewindow.addListener(SWT.Selection, new Listener() {
         public void handleEvent(Event event)
         {
            SpansToolbar.this.editor.doSaveTimeWindowAs();
         }
      });

      // Separator
      new ToolItem(toolbar, SWT.SEPARATOR);

      // "Show idle" tool item
      itemShowIdle = new ToolItem(toolbar, SWT.CHECK);
      itemShowIdle.setImage(ProfilerUIPlugin.getImage("icons/idle.png")); //$NON-NLS-1$
      itemShowIdle.setToolTipText(Messages.SpansToolbar_showIdle);
      itemShowIdle.addListener(SWT.Selection, new Listener() {
         public void handleEvent(Event event)
         {
            // The event's widget is this check item, so its selection is the state after the
            // user's click.
            ToolItem bt = (ToolItem)event.widget;
            SpansToolbar.this.model.setShowIdle(bt.getSelection());
         }
      });

      // Mode tool item
      itemMode = new ToolItem(toolbar, SWT.CHECK);
      itemMode.setImage(ProfilerUIPlugin.getImage("icons/mode.png")); //$NON-NLS-1$
      itemMode.setToolTipText(Messages.ProfilerEditor_Tooltip_Mode);
      itemMode.addListener(SWT.Selection, new Listener() {
         public void handleEvent(Event event)
         {
            ToolItem bt = (ToolItem)event.widget;
            // Checked means traverse by duration and unchecked means by timestamp; the model's
            // traverseMode event then refreshes previous/next below.
            if (bt.getSelection())
               SpansToolbar.this.model.setTraverseMode(TraverseMode.BY_DURATION);
            else
               SpansToolbar.this.model.setTraverseMode(TraverseMode.BY_TIMESTAMP);
         }
      });

      // Separator
      new ToolItem(toolbar, SWT.SEPARATOR);

      // "Move to previous" tool item
      itemPrevious = new ToolItem(toolbar, SWT.PUSH);
      itemPrevious.setImage(ProfilerUIPlugin.getImage("icons/previous.png")); //$NON-NLS-1$
      itemPrevious.setToolTipText(Messages.ProfilerEditor_Tooltip_Move_To_Previous);
      // Starts disabled; the selection and traverseMode listeners enable it once the model reports
      // a neighbouring span.
      itemPrevious.setEnabled(false);
      itemPrevious.addListener(SWT.Selection, new Listener()
      {
         public void handleEvent(Event event)
         {
            SpansToolbar.this.model.moveToPreviousSpan();
         }
      });
      
      // "Move to next" tool item
      itemNext = new ToolItem(toolbar, SWT.PUSH);
      itemNext.setImage(ProfilerUIPlugin.getImage("icons/next.png")); //$NON-NLS-1$
      itemNext.setToolTipText(Messages.ProfilerEditor_Tooltip_Move_To_Next);
      itemNext.setEnabled(false);
      itemNext.addListener(SWT.Selection, new Listener()
      {
         public void handleEvent(Event event)
         {
            SpansToolbar.this.model.moveToNextSpan();
         }
      });

      // Separator
      new ToolItem(toolbar, SWT.SEPARATOR);

      // "Zoom in" tool item
      itemZoomIn = new ToolItem(toolbar, SWT.PUSH);
      itemZoomIn.setImage(ProfilerUIPlugin.getImage("icons/zoom_in.png")); //$NON-NLS-1$
      itemZoomIn.setToolTipText(Messages.ProfilerEditor_Tooltip_Zoom_In);
      itemZoomIn.addListener(SWT.Selection, new Listener()
      {
         public void handleEvent(Event event)
         {
            // Zoom is anchored at the middle of the current window: begin 1000 with size 500 gives
            // 1250. The halving is integer division, so a size of 5 gives an offset of 2.
            long timePoint = SpansToolbar.this.model.getTimeWindowBegin() + SpansToolbar.this.model.getTimeWindowSize() / 2L;
            SpansToolbar.this.model.zoom(ProfilerModel.ZOOM_IN_FACTOR, timePoint);
         }
      });

      // "Zoom out" tool item
      itemZoomOut = new ToolItem(toolbar, SWT.PUSH);
      itemZoomOut.setImage(ProfilerUIPlugin.getImage("icons/zoom_out.png")); //$NON-NLS-1$
      itemZoomOut.setToolTipText(Messages.ProfilerEditor_Tooltip_Zoom_Out);
      itemZoomOut.addListener(SWT.Selection, new Listener()
      {
         public void handleEvent(Event event)
         {
            long timePoint = SpansToolbar.this.model.getTimeWindowBegin() + SpansToolbar.this.model.getTimeWindowSize() / 2L;
            SpansToolbar.this.model.zoom(ProfilerModel.ZOOM_OUT_FACTOR, timePoint);
         }
      });

      // Listen for model changes and update widgets accordingly
      PropertyChangeListener properySelectionListener = new PropertyChangeListener()
      {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
            itemPrevious.setEnabled(model.hasPreviousSpan());
            itemNext.setEnabled(model.hasNextSpan());
         }
      };
      model.addPropertyChangeListener("selectedSpanIndex", properySelectionListener); //$NON-NLS-1$
      model.getTypeTreeModel().addPropertyChangeListener("selectedItemIndex", properySelectionListener); //$NON-NLS-1$

      model.addPropertyChangeListener("timeWindow", new PropertyChangeListener() { //$NON-NLS-1$
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
            // SWT throws when a disposed item is updated, so each item is checked first in case
            // the model fires after the toolbar has been disposed.
            if (!itemZoomIn.isDisposed())
               itemZoomIn.setEnabled(SpansToolbar.this.model.canZoom(ProfilerModel.ZOOM_IN_FACTOR));
            if (!itemZoomOut.isDisposed())
               itemZoomOut.setEnabled(SpansToolbar.this.model.canZoom(ProfilerModel.ZOOM_OUT_FACTOR));
         }
      });

      model.addPropertyChangeListener("traverseMode", new PropertyChangeListener() //$NON-NLS-1$
      {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
            if (!itemPrevious.isDisposed())
               itemPrevious.setEnabled(model.hasPreviousSpan());
            if (!itemNext.isDisposed())
               itemNext.setEnabled(model.hasNextSpan());
         }
      });
      
      model.addPropertyChangeListener("showIdle", new PropertyChangeListener() //$NON-NLS-1$
      {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
            // Mirrors a showIdle change made elsewhere; in SWT, setSelection does not raise a
            // Selection event, so this does not call setShowIdle again.
            itemShowIdle.setSelection(model.getShowIdle());
         }
      });

      model.addPropertyChangeListener("data", new PropertyChangeListener() //$NON-NLS-1$
      {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
            // Items that need profile data are enabled only when the model's data is non-empty;
            // zoom and previous/next follow their own events instead.
            boolean hasData = !SpansToolbar.this.model.getData().isEmpty();
            itemSaveTimewindow.setEnabled(hasData);
            itemMode.setEnabled(hasData);
            itemShowIdle.setEnabled(hasData);
         }
      });
   }
}
