/*
 * Builds a flat toolbar with back and forward buttons that step through the call stack model's
 * history. A click calls moveToPrevious or moveToNext on the model. Whenever the model fires a
 * "callStack" property change, the listener registered at the end re-reads hasPrevious and hasNext
 * to enable or disable each button.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.CallStackModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Toolbar for panel for events window.
 */
class EventsToolbar extends AbstractToolbar {

    /**
     * Editor that owns this toolbar; it is used here only to reach its call stack model.
     */
    private final ProfilerEditor editor;
    private final CallStackModel model;

    private final ToolItem itemNext;
    private final ToolItem itemPrevious;

    EventsToolbar(Composite toolbarComposite, ProfilerEditor _editor) {
        editor = _editor;
        // The call stack model is fetched once, so the buttons and the listener stay bound to the
        // model present at construction.
        model = editor.getModel().getCallStackModel();

        // Assigns the toolbar field inherited from AbstractToolbar, laid out at the left and
        // vertically centered in its grid cell.
        toolbar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.WRAP
                | SWT.RIGHT);
        toolbar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

        // ------------------- Separator
        new ToolItem(toolbar, SWT.SEPARATOR);

        // ------------------- History move back
        itemPrevious = new ToolItem(toolbar, SWT.PUSH);
        itemPrevious.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_HISTORY_BACK));
        itemPrevious.setToolTipText(Messages.EventsToolbar_history_move_back);
        // Starts disabled; only the callStack listener below ever enables it, so it stays off
        // until the model reports history.
        itemPrevious.setEnabled(false);
        itemPrevious.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                model.moveToPrevious();
            }
        });

        // ------------------- History move forward
        itemNext = new ToolItem(toolbar, SWT.PUSH);
        itemNext.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_HISTORY_FORWARD));
        itemNext.setToolTipText(Messages.EventsToolbar_history_move_forward);
        itemNext.setEnabled(false);
        itemNext.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                model.moveToNext();
            }
        });

        // ------------------- callStack
        model.addPropertyChangeListener("callStack", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The model can outlive this toolbar's widgets, so disposed items are skipped,
                // because SWT rejects calls on a disposed widget with an exception.
                if (!itemPrevious.isDisposed()) {
                    itemPrevious.setEnabled(model.hasPrevious());
                }
                if (!itemNext.isDisposed()) {
                    itemNext.setEnabled(model.hasNext());
                }
            }
        });
    }

}
