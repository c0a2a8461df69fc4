/*
 * Supplies a toolbar contribution factory for the breadcrumb area, with a helper that builds
 * radio-style command items and a nested zoom combo. The combo offers four fixed zoom handlers
 * stored on the widget under their display text. Picking an entry runs its handler and returns
 * focus to the tool client. Typed text is committed when focus leaves or Enter is pressed, parsed
 * as a whole percentage, applied to the design canvas and written back as a formatted percent.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.internal.CanvasAccessor;
import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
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
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.ExtensionContributionFactory;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.services.IServiceLocator;

public class BreadcrumbToolbarContribution extends ExtensionContributionFactory {
	private static Logger logger = Logger.getLogger("simulator");

	public BreadcrumbToolbarContribution() {
		logger.finest("Creating bread crumbs area tool bar addition");
	}

	@Override
	public void setInitializationData(
			final IConfigurationElement config,
			final String propertyName,
			final Object data) throws CoreException {
		super.setInitializationData(config, propertyName, data);
	}

	@Override
	public void createContributionItems(
			final IServiceLocator serviceLocator,
			final IContributionRoot additions) {
	}
	
	private IContributionItem readCommand(final IServiceLocator serviceLocator, String commandName, String tooltip, String action, String icon, Map params) {
		// Builds a radio-style item bound to the given command and parameters, with the icon
		// loaded through Activator and a label of the form "%" + commandName + ".name".
		CommandContributionItemParameter COMMAND = new CommandContributionItemParameter(serviceLocator, commandName, action, params, Activator.getImageDescriptor(icon), null, null, "%" + commandName + ".name", null, tooltip, CommandContributionItem.STYLE_RADIO, null, true);
		return new CommandContributionItem(COMMAND);
	}

	/**
	 * Control for selection of fixed zoom settings.
	 * 
	 */
	static class FixedZoomCombo extends ControlContribution {
		CCombo combo;
		
		FixedZoomCombo(String id) {
			super(id);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.action.ContributionItem#dispose()
		 */
		@Override
		public void dispose() {
			super.dispose();
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.action.ControlContribution#createControl(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		protected Control createControl( Composite parent ) {
			// The items are added in the order 50%, 100%, 150%, 200%, so their indexes run from 0
			// to 3.
			combo = new CCombo(parent, SWT.BORDER);
			addItem(combo, new ZoomHandler(ZoomHandler.Type.FIXED, 0.5f, "50%", null));
			addItem(combo, new ZoomHandler(ZoomHandler.Type.FIXED, 1.0f, "100%", null));
			addItem(combo, new ZoomHandler(ZoomHandler.Type.FIXED, 1.5f, "150%", null));
			addItem(combo, new ZoomHandler(ZoomHandler.Type.FIXED, 2.0f, "200%", null));
			combo.pack();
			// Each item's text is both its visible entry and its data key, so getItem(index)
			// followed by getData(text) returns the handler that addItem stored for that entry.
			combo.addSelectionListener(new SelectionListener() {
				public void widgetSelected( final SelectionEvent selectionEvent ) {
					int index = combo.getSelectionIndex();
					String itemName = combo.getItem(index);
					IAction comboItem = (IAction) combo.getData(itemName);
					comboItem.run();
					ToolClient client = DesignUtil.getToolClient();
					if (client != null) {
						client.grabFocus();
					}
				}
				public void widgetDefaultSelected( final SelectionEvent selectionEvent ) {
				}
			});
			// A single handler object listens to both focus and key events, so both commit paths
			// share processCurrentValue.
			final ZoomComboTextualHandler listener = new ZoomComboTextualHandler();
			combo.addFocusListener(listener);
			combo.addKeyListener(listener);
			// Index 1 is "100%", the second item added above.
			combo.select(1);
			combo.setToolTipText("Sets predefined fixed zoom ration to design area.");
			return combo;
		}
		
		/**
		 * Data is keyed by text, so two handlers with the same text would leave only the later one
		 * reachable from a selection.
		 */
		private void addItem(final CCombo combo, final ZoomHandler zoomHandler) {
			final String text = zoomHandler.getText();
			combo.add(text);
			combo.setData(text, zoomHandler);
		}
		
		/**
		 * Listens to changes in numeric type of field.
		 */
		class ZoomComboTextualHandler implements FocusListener, KeyListener {

			/*
			 * @see FocusListener#focusGained(FocusEvent)
			 */
			public void focusGained( FocusEvent e ) {
			}

			/*
			 * @see FocusListener#focusLost(FocusEvent)
			 */
			public void focusLost( FocusEvent e ) {
				processCurrentValue();
			}

			/*
			 * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
			 */
			public void keyPressed( KeyEvent e ) {
			}

			/*
			 * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
			 */
			public void keyReleased( KeyEvent e ) {
				// Enter on the main keyboard or the keypad commits the text. Escape moves focus to
				// the tool client without parsing, which in turn triggers focusLost and therefore
				// still commits.
				if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) {
					processCurrentValue();
				} else if (e.keyCode == SWT.ESC) {
					DesignUtil.getToolClient().grabFocus();
				}
			}

			/**
			 * Parses the typed percentage and applies it as zoom factor when it lies
			 * between 25 and 200; otherwise the current zoom factor is shown again.
			 */
			private void processCurrentValue() {
				final String text = combo.getText();
				// The integer parser reads only the leading integer. "150%" gives 150 and "1.5"
				// gives 1. Text with no leading digits throws ParseException, which is logged at
				// FINE level while the text stays as typed.
				NumberFormat fmt = NumberFormat.getIntegerInstance();
				try {
					final Number factor = fmt.parse(text);
					float potentialValue = factor.floatValue();
					CanvasAccessor canvas = DesignUtil.getCanvas();
					// For "150", the value 150 is in range and becomes 1.5f. For "300", the value
					// is out of range, so the canvas factor is left unchanged and its current
					// value is shown again.
					if ((potentialValue >= 25) && (potentialValue <= 200)) {
						potentialValue = potentialValue / 100f;
						// The factor is set only when it differs, which avoids redundant canvas
						// updates on repeated commits.
						if (potentialValue != canvas.getZoomFactor()) {
							canvas.setZoomFactor(potentialValue);
						}
					} else {
						potentialValue = canvas.getZoomFactor();
					}
					// set back to value to review if needed
					setComboText(potentialValue);
				} catch (ParseException e) {
					Activator.logger.log(Level.FINE, "User entered incorrect number as value.", e);
				}
			}
		}

		private void setComboText( final float value ) {
			// The percent formatter multiplies by 100, so 1.5f is shown as "150%". The selection
			// end of length minus 1 covers the digits but not a trailing percent sign.
			String text = NumberFormat.getPercentInstance().format(value);
			combo.setText(text);
			combo.setSelection(new Point(0, text.length() - 1));
		}
	}

}
