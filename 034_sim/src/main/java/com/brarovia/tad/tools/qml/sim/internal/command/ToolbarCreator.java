/*
 * Fills an Eclipse toolbar for the simulator: the breadcrumb location gets a hand-built set of
 * tool actions and a zoom combo, and any other location is filled from menu contributions. The
 * hand-built tool actions are registered as observers of the ToolClient, and the combo listens for
 * the client's canvas.zoom property so its text follows zoom changes made elsewhere. Text typed
 * into the combo flows back through processCurrentValue to the canvas zoom factor, while the
 * internalSet flag keeps the combo's own text updates from being read as user input.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.internal.CanvasAccessor;
import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;
import com.brarovia.tad.tools.qml.sim.internal.SelectionTool;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;
import com.brarovia.tad.tools.qml.sim.internal.command.ZoomHandler.Type;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.logging.Level;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.services.IServiceLocator;

public class ToolbarCreator {

	public static void populateToolbar(ToolClient client, ToolBarManager toolbar, final String location) {
		// Only this exact location id gets the hand-built toolbar; for any other id the workbench
		// menu service adds the items declared for that location.
		if ("toolbar:com.brarovia.tad.tools.qml.editor.breadcrumb".equals(location)) {
			populateSceneManipulationToolbar(client, toolbar, location);
		}
		else {
			IServiceLocator workbench = PlatformUI.getWorkbench();
			IMenuService menuService = (IMenuService) workbench.getService(IMenuService.class);
			menuService.populateContributionManager(toolbar, location);
			// Passing true forces the toolbar to rebuild its widgets so the newly contributed
			// items appear.
			toolbar.update(true);
		}
	}

	private static void populateSceneManipulationToolbar(ToolClient client, ToolBarManager toolbar, final String location) {
		AbstractToolAction action = new SelectionToolAction(null, Activator.getImageDescriptor("icons/selection1.png"), client);
		action.setToolTipText("Selection: Allows selecting and manipulating object on scene.");
		toolbar.add(action);
		// Each toggle tool action is registered as an observer of the client; the fit-to-screen
		// push button and the combo below are not.
		client.addObserver(action);
		
		action = new PanningToolAction(null, Activator.getImageDescriptor("icons/panning1.png"), client);
		action.setToolTipText("Panning: Pans scene within view port area.");
		toolbar.add(action);
		client.addObserver(action);
		
		action = new ZoomHandler(Type.FREE, IAction.AS_CHECK_BOX, Activator.getImageDescriptor("icons/zoomin1.png"), client);
		action.setToolTipText("Zoom: Zooms scene in and out (alt key modifier).");
		toolbar.add(action);
		client.addObserver(action);
		
		toolbar.add(new Separator());
		
		action = new ZoomHandler(Type.FIT_ALL, IAction.AS_PUSH_BUTTON, Activator.getImageDescriptor("icons/fittoscreen1.png"), client);
		action.setToolTipText("Fit to screen: Zooms content of scene to fit into visible view port area.");
		toolbar.add(action);
		
		toolbar.add(new FixedZoomCombo(null, client));
		
		toolbar.update(true);
		// The selection tool is enabled only after all items are added and the toolbar is updated.
		client.enableTool(SelectionTool.SELECTION);
	}

	
	
	static class FixedZoomCombo extends ControlContribution implements PropertyChangeListener {
		private static final String PROPERTY_CANVAS_ZOOM = "canvas.zoom";

		CCombo combo;
		private final ToolClient client;

		FixedZoomCombo(String id, ToolClient client) {
			super(id);
			this.client = client;
			
			// Subscribes to the canvas.zoom property only; propertyChange still rechecks both the
			// source and the name.
			this.client.addPropertyChangeListener(PROPERTY_CANVAS_ZOOM, this);
		}
		
		@Override
		public void dispose() {
			super.dispose();
		}

		@Override
		protected Control createControl(Composite parent) {
			combo = new CCombo(parent, SWT.BORDER);
			
			// Each label doubles as the key under which its FIXED ZoomHandler is stored, so labels
			// must be unique; these handlers get a null client.
			addItem(combo, new ZoomHandler(Type.FIXED, 0.50f, "50%", null));
			addItem(combo, new ZoomHandler(Type.FIXED, 1f, "100%", null));
			addItem(combo, new ZoomHandler(Type.FIXED, 1.50f, "150%", null));
			addItem(combo, new ZoomHandler(Type.FIXED, 2f, "200%", null));
			
			//packing enables this combo to calculate its own width
			combo.pack();
			combo.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent selectionEvent) {
					// Maps the chosen label back to the ZoomHandler stored by addItem; running it
					// applies that fixed ratio, e.g. 1.5 for "150%".
					int index = combo.getSelectionIndex();
					String item = combo.getItem(index);
					IAction action = (IAction) combo.getData(item);
					action.run();
					
					// Focus goes back to the current tool client, and is left alone when none is
					// available.
					ToolClient client = DesignUtil.getToolClient();
					if (client != null) {
						client.grabFocus();
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent selectionEvent) {

				}
			});
			
			ZoomComboTextualHandler listener = new ZoomComboTextualHandler();
			combo.addFocusListener(listener);
			combo.addKeyListener(listener);
			
			// Index 1 is "100%", the text shown before any zoom change arrives.
			combo.select(1);
			
			combo.setToolTipText("Sets predefined fixed zoom ration to design area.");
			
			return combo;
		}

		private void addItem(CCombo combo, ZoomHandler zoomHandler) {
			String text = zoomHandler.getText();
			combo.add(text);
			combo.setData(text, zoomHandler);
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (client.equals(evt.getSource())) {
				if (PROPERTY_CANVAS_ZOOM.equals(evt.getPropertyName())) {
					// The new value must be a Number holding a fraction, e.g. 1.5, which
					// setComboText shows as "150%".
					Number n = (Number) evt.getNewValue();
					setComboText(n.floatValue());
				}
			}
		}





		class ZoomComboTextualHandler implements FocusListener, KeyListener {

			@Override
			public void focusGained(FocusEvent e) {
				
			}

			@Override
			public void focusLost(FocusEvent e) {
				processCurrentValue();
			}

			@Override
			public void keyPressed(KeyEvent e) {
				
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// Enter commits the typed text; Escape only gives focus to the tool client and
				// does not process the text here.
				if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) {
					processCurrentValue();
				}
				else if (e.keyCode == SWT.ESC) {
					DesignUtil.getToolClient().grabFocus();
				}
			}

			/**
			 * Processes value currently written in combo (as text).
			 */
			private void processCurrentValue() {
				// Returns early while setComboText is writing the text, so the program's own
				// update is not treated as user input.
				if (internalSet) {
					return;
				}
				
				String text = combo.getText();
				// The integer parser reads the leading digits and stops at the first other
				// character, so "150%" parses as 150 and "abc" throws ParseException.
				NumberFormat format = NumberFormat.getIntegerInstance();
				try {
					Number factor = format.parse(text);
					float potentialValue = factor.floatValue();
					
					CanvasAccessor canvas = client.getCanvasAccessor();
					// Values outside 25..200 percent are rejected and the combo falls back to the
					// current zoom; e.g. typing 300 shows the existing factor again.
					if ((potentialValue < 25) || (potentialValue > 200)) {
						potentialValue = canvas.getZoomFactor();
					}
					else {
						// recalculate percent to fractions
						potentialValue = potentialValue / 100;
						
						// The canvas is told only about a changed factor; either way the text is
						// normalized, so typing "150" ends up as "150%".
						if (potentialValue != canvas.getZoomFactor()) {
							canvas.setZoomFactor(potentialValue);
						}
					}
					setComboText(potentialValue);
					
				} catch (ParseException ex) {
					// Unparseable text is logged at FINE and stays in the combo unchanged.
					Activator.logger.log(Level.FINE, "User entered incorrect number as value.", ex);
				}
			}
		}



		private boolean internalSet = false;

		private void setComboText(float potentialValue) {
			internalSet = true;
			// Percent formatting multiplies by 100, so 1.5 becomes "150%"; the selection then
			// spans all but the last character, i.e. "150".
			String string = NumberFormat.getPercentInstance().format(potentialValue);
			combo.setText(string);
			combo.setSelection(new Point(0, string.length() - 1));
			internalSet = false;
		}

	}

}
