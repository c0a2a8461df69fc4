/*
 * Builds the design view's toolbar: a device combo, a portrait/landscape button pair, a separator
 * and, only when the SDK reports the CHANGE_THEME capability, dark and light theme buttons. The
 * combo contribution, the orientation status and the theme model are made together and share the
 * two orientation actions and one SelectedThemeModel. Each of them pushes changes to the canvas
 * DesignUtil returns at that moment, and skips the push when there is none. Control also flows
 * back: a retrying task attaches the combo contribution as canvas listener, and each finished
 * frame re-syncs the combo, theme and orientation buttons with the canvas's device and
 * orientation.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.DeviceListAccessor;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.Selector;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;
import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.SimpleQMLPreview;
import com.brarovia.tad.tools.qml.sim.Theme;
import com.brarovia.tad.tools.qml.sim.internal.CanvasAccessor;
import com.brarovia.tad.tools.qml.sim.internal.CanvasListener;
import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.expressions.Expression;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.menus.ExtensionContributionFactory;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.services.IServiceLocator;

public class DeviceToolbarContribution extends ExtensionContributionFactory {

	/**
	 * Shared by the factory and AttachToCanvas; every message is logged at finest level.
	 */
	private static Logger logger = Logger.getLogger("simulator");

	public DeviceToolbarContribution() {
		logger.finest("Creating device toolbar contribution factory.");
	}

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName,
			Object data) throws CoreException {
		super.setInitializationData(config, propertyName, data);
	}

	/**
	 * Items land on the toolbar in the order they are added: combo, portrait, landscape,
	 * separator, then the optional theme buttons.
	 */
	@Override
	public void createContributionItems(IServiceLocator serviceLocator, IContributionRoot additions) {
		logger.finest("Creating Device Toolbar contribution");
		final SwitchOrientationAction portrait = new SwitchOrientationAction(
				IDeviceDescriptor.Orientation.PORTRAIT, Activator
				.imageDescriptor("icons/devport.png")); //$NON-NLS-1$
		portrait.setToolTipText("Switch design view to portrait orientation."); //$NON-NLS-1$
		
		final SwitchOrientationAction landscape = new SwitchOrientationAction(
				IDeviceDescriptor.Orientation.LANDSCAPE, Activator
				.imageDescriptor("icons/devland.png")); //$NON-NLS-1$
		landscape.setToolTipText("Switch design view to landscape orientation."); //$NON-NLS-1$
		
		// The status object must exist before portrait.setChecked(true) below, because it
		// registers itself as listener on both actions; checking portrait then runs its
		// propertyChange, which leaves landscape unchecked and sets the canvas to portrait if one
		// exists.
		final PortraitLandscapeStatus pls = new PortraitLandscapeStatus(portrait, landscape);
		final SelectedThemeModel model = new SelectedThemeModel();
		
		additions.addContributionItem(new DeviceSelectionContribution(pls, model), Expression.TRUE);
		additions.addContributionItem(new ActionContributionItem(portrait), Expression.TRUE);
		additions.addContributionItem(new ActionContributionItem(landscape), Expression.TRUE);
		additions.addContributionItem(new Separator(), Expression.TRUE);
        portrait.setChecked(true);
		
		if (SDKInfo.get(null).hasCapability(SDKInfo.Capability.CHANGE_THEME)) {
			Action darkThemeAction = new ThemeSelectionAction(Activator
					.imageDescriptor("icons/darkth.png"), Theme.DARK, model); //$NON-NLS-1$
			darkThemeAction.setToolTipText("Preview using Dark theme"); //$NON-NLS-1$
			additions.addContributionItem(new ActionContributionItem(darkThemeAction), Expression.TRUE);

			Action lightThemeAction = new ThemeSelectionAction(Activator
					.imageDescriptor("icons/lightth.png"), Theme.BRIGHT, model); //$NON-NLS-1$
			lightThemeAction.setToolTipText("Preview using Light theme"); //$NON-NLS-1$
			additions.addContributionItem(new ActionContributionItem(lightThemeAction), Expression.TRUE);
		}

		// This runs after the theme actions have added themselves to the model, so the light
		// button ends up checked; the model's own constructor call ran while its action list was
		// still empty.
		model.setTheme(Theme.BRIGHT);
	}

	/**
	 * Toolbar combo listing the devices from DeviceListAccessor; it pushes a chosen device to the
	 * canvas and, as canvas listener, moves its selection to follow the canvas's device.
	 */
	static class DeviceSelectionContribution extends ControlContribution
			implements CanvasListener {

		final PortraitLandscapeStatus pls;
		final SelectedThemeModel model;
		/**
		 * Null until createControl runs, which is why frameFinished checks it before use.
		 */
		CCombo combo;

		DeviceSelectionContribution(PortraitLandscapeStatus pls, SelectedThemeModel model) {
			super(null);
			this.pls = pls;
			this.model = model;
		}

		@Override
		protected Control createControl(Composite parent) {
			combo = new CCombo(parent, SWT.BORDER | SWT.READ_ONLY);
			final List<IDeviceDescriptor> devices = getDevicesForCapabilityFlavor();
			for (final IDeviceDescriptor device : devices) {
				addItem(combo, device);
			}
			combo.pack();
			combo.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent selectionEvent) {
					// The combo keeps each descriptor under its display text, so the selected text
					// is the key back to the descriptor. Nothing is applied while no canvas
					// exists; otherwise the device goes out in the current button orientation, and
					// then the orientation buttons are locked or unlocked for it.
					final int index = combo.getSelectionIndex();
					final String item = combo.getItem(index);
					final IDeviceDescriptor dd = (IDeviceDescriptor) combo.getData(item);
					final CanvasAccessor canvas = DesignUtil.getCanvas();
					if (canvas != null) {
						model.setDevice(dd, pls.getCurrentOrientation());
						pls.processDevice(dd);
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent selectionEvent) {
				}
			});
			// A programmatic select sends no SWT selection event, so the first device is only
			// shown, not pushed to the canvas; the canvas's own device is picked up later through
			// frameFinished.
			combo.select(0);
			combo.setToolTipText("Configures design area with selected device."); //$NON-NLS-1$
			// Attachment is queued on the UI thread rather than done now, and this contribution
			// itself becomes the canvas listener; it forwards each frame to the orientation
			// status.
			parent.getDisplay().asyncExec(new PortraitLandscapeStatus.AttachToCanvas(parent
					.getDisplay(), this));
			return combo;
		}

		/**
		 * Entries are keyed by display text, so two devices with the same name and size share one
		 * key and the later descriptor replaces the earlier one.
		 */
		private void addItem(CCombo combo, IDeviceDescriptor dd) {
			final String name = deviceToString(dd);
			combo.add(name);
			combo.setData(name, dd);
		}

		/**
		 * Builds "name (widthxheight)"; a device named Phone with width 768 and height 1280 gives
		 * "Phone (768x1280)". frameFinished looks up entries by this same text.
		 */
		private String deviceToString(IDeviceDescriptor dd) {
			return new StringBuilder(String.valueOf(dd.getName())).append(" (").append(dd.getWidth()).append('x').append( //$NON-NLS-1$
					dd.getHeight()).append(')').toString();
		}

		private List<IDeviceDescriptor> getDevicesForCapabilityFlavor() {
			return DeviceListAccessor.get().getDevices();
		}

		// canvas listeners
		@Override
		public void frameFinished(Exception problemsEncountered) {
			// When the canvas shows a device other than the one selected, the matching entry is
			// found by its display text and selected; if no entry matches, the selection stays.
			// The orientation status is updated in every case.
			CanvasAccessor canvas = DesignUtil.getCanvas();
			if (canvas!=null && combo!=null) {
				IDeviceDescriptor device = canvas.getDevice();
				int selectionIndex = combo.getSelectionIndex();
				String item = combo.getItem(selectionIndex);
				Object deviceData = combo.getData(item);
				if(device!=null && !device.equals(deviceData)) {
					int i = combo.indexOf(deviceToString(device));
					if (i>-1) {
						combo.select(i);
					}
					// The theme follows only a device change, so the user's theme choice stays.
					model.setTheme(model.guessTheme(device));
				}
			}
			pls.frameFinished(problemsEncountered);
		}

	}

	/**
	 * Makes the two orientation check-box actions behave as a radio pair, sends the chosen
	 * orientation to the canvas, and resets the buttons from the canvas after each frame.
	 */
	static class PortraitLandscapeStatus implements IPropertyChangeListener, CanvasListener {

		private final SwitchOrientationAction portrait;
		private final SwitchOrientationAction landscape;

		PortraitLandscapeStatus(SwitchOrientationAction portrait,
				SwitchOrientationAction landscape) {
			this.portrait = portrait;
			this.landscape = landscape;
			this.portrait.addPropertyChangeListener(this);
			this.landscape.addPropertyChangeListener(this);
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Trace: with portrait checked, clicking landscape fires checked=true, so the
			// orientation is landscape and portrait is set unchecked. That fires a nested event
			// whose source is portrait with false, which again resolves to landscape; JFace fires
			// no event for landscape.setChecked(true) since it is already checked. The canvas gets
			// landscape twice.
			if ("checked".equals(event.getProperty())) { //$NON-NLS-1$
				SwitchOrientationAction source = (SwitchOrientationAction) event.getSource();
				Boolean status = (Boolean) event.getNewValue();
				SwitchOrientationAction opposite = portrait.equals(source) ? landscape
						: portrait;
				// A click on the button that is already checked unchecks it and leaves both off;
				// checking it again keeps exactly one checked, and nothing is sent to the canvas.
				if (!source.isChecked() && !opposite.isChecked()) {
					source.setChecked(true);
					return;
				}
				IDeviceDescriptor.Orientation orientation;
				if (status) {
					orientation = source.getOrientation();
				} else {
					orientation = opposite.getOrientation();
				}
				opposite.setChecked(!status);
				CanvasAccessor canvas = DesignUtil.getCanvas();
				if (canvas != null) {
					canvas.setOrientation(orientation);
				}
			}

		}

		/**
		 * Relies on the radio rule above: when portrait is not checked, landscape is taken as the
		 * current one.
		 */
		IDeviceDescriptor.Orientation getCurrentOrientation() {
			if (portrait.isChecked()) {
				return portrait.getOrientation();
			}
			return landscape.getOrientation();
		}

		/**
		 * Locks or unlocks the buttons for the canvas's device, then checks the button for the
		 * canvas's orientation. That setChecked goes through propertyChange, which unchecks the
		 * other button and sends the same orientation back to the canvas.
		 */
		@Override
		public void frameFinished(Exception problemsEncountered) {
			CanvasAccessor canvas = DesignUtil.getCanvas();
			if (canvas != null) {
				IDeviceDescriptor device = canvas.getDevice();
				processDevice(device);

				IDeviceDescriptor.Orientation deviceOrientation = canvas.getDeviceOrientation();
				if (getCurrentOrientation() != deviceOrientation) {
					// setting opposite orientation
					if (deviceOrientation == IDeviceDescriptor.Orientation.LANDSCAPE) {
						this.landscape.setChecked(true);
					} else {
						this.portrait.setChecked(true);
					}
				}
			}
		}

		/**
		 * Checking portrait before disabling goes through propertyChange, so landscape is
		 * unchecked and the canvas is switched to portrait while the buttons can still change. Any
		 * other device re-enables both buttons.
		 */
		final void processDevice(IDeviceDescriptor device) {
			boolean nSeries = DeviceListAccessor.UNIFIED_DEVICE_NSERIES.equals(device);
			if (nSeries) {
				// device works only in portrait orientation; lock the orientation buttons
				this.portrait.setChecked(true);
				this.landscape.setEnabled(false);
				this.portrait.setEnabled(false);
			} else {
				landscape.setEnabled(true);
				portrait.setEnabled(true);
			}
		}

		/**
		 * Tries to attach a listener to the canvas, requeuing itself on the UI thread while
		 * DesignUtil returns none. With times starting at 5 there are at most six attempts; the
		 * sixth one to fail logs and stops.
		 */
		static class AttachToCanvas implements Runnable {

			private final Display display;
			private final CanvasListener listener;
			private int times = 5;

			public AttachToCanvas(Display display, CanvasListener listener) {
				this.display = display;
				this.listener = listener;
			}

			@Override
			public void run() {
				CanvasAccessor canvas = DesignUtil.getCanvas();
				if (canvas == null) {
					if (times > 0) {
						times--;
						display.asyncExec(this);
					} else {
						logger.finest("Giving up. No listener attached");
					}
				} else {
					canvas.addCanvasListener(listener);
					// Replaying the last frame result at once syncs the listener with whatever the
					// canvas already rendered before attachment.
					listener.frameFinished(canvas.getLastError());
				}
			}

		}
	}

	/**
	 * Holds the selected theme and keeps every registered theme button checked only for that
	 * theme.
	 */
	static class SelectedThemeModel {
		private Theme theme = Theme.BRIGHT;
		/**
		 * Filled by the ThemeSelectionAction constructor; each entry is told of every theme
		 * change.
		 */
		List<ThemeSelectionAction> actions = new LinkedList<ThemeSelectionAction>();

		SelectedThemeModel() {
			setTheme(Theme.BRIGHT);
		}

		/**
		 * Applies the theme to the canvas when one exists, then stores it and updates the buttons
		 * either way, so the buttons change even without a canvas.
		 */
		public void setTheme(Theme theme) {
			CanvasAccessor canvas = DesignUtil.getCanvas();
			if (canvas != null) {
				canvas.setTheme(theme);
			}
			setThemeImpl(theme);
		}

		private void setThemeImpl(Theme theme) {
			this.theme = theme;
			for (ThemeSelectionAction action : actions) {
				action.themeChanged(theme);
			}
		}

		public Theme getTheme() {
			return theme;
		}

		/**
		 * The device and its guessed theme go to the canvas only when it shows a different device;
		 * picking the device it already shows leaves the canvas alone. The guessed theme is stored
		 * and shown on the buttons in either case.
		 */
		public void setDevice(IDeviceDescriptor dd, IDeviceDescriptor.Orientation orientation) {
			Theme theme = guessTheme(dd);
			CanvasAccessor canvas = DesignUtil.getCanvas();
			if (canvas != null && !dd.equals(canvas.getDevice())) {
				canvas.setDevice(dd, orientation);
				canvas.setTheme(theme);
			}
			setThemeImpl(theme);
		}

		/**
		 * UNIFIED_DEVICE_NSERIES maps to DARK; every other device, UNIFIED_DEVICE_LSERIES
		 * included, maps to BRIGHT.
		 */
		private Theme guessTheme(IDeviceDescriptor dd) {
			if (DeviceListAccessor.UNIFIED_DEVICE_LSERIES.equals(dd)) {
				return Theme.BRIGHT;
			} else if (DeviceListAccessor.UNIFIED_DEVICE_NSERIES.equals(dd)) {
				return Theme.DARK;
			}
			return Theme.BRIGHT;
		}
	}

	/**
	 * Check-box toolbar button for one theme; it adds itself to the model's action list when
	 * constructed, so the model can check and uncheck it.
	 */
	static class ThemeSelectionAction extends Action {

		private final Theme theme;
		private final SelectedThemeModel model;

		ThemeSelectionAction(ImageDescriptor image, Theme theme, SelectedThemeModel model) {
			super(null, Action.AS_CHECK_BOX);
			this.model = model;
			setImageDescriptor(image);
			this.theme = theme;
			model.actions.add(this);
		}

		@Override
		public void run() {
			// Whatever check state the click leaves, the model's themeChanged pass then checks
			// exactly the button whose theme matches, so clicking the checked button keeps it
			// checked.
			model.setTheme(theme);
		}

		public void themeChanged(Theme theme) {
			setChecked(this.theme == theme);
		}

	}

	/**
	 * Action labelled "UIA Test" that runs UIAdaptability resolver queries for the previewed file
	 * and prints each result to standard output.
	 */
	static class UIAdaptabilityAction extends Action {

		UIAdaptabilityAction() {
			super("UIA Test");
		}

		@Override
		public void run() {
			ToolClient toolClient = DesignUtil.getToolClient();
			// Only a SimpleQMLPreview client gives access to the previewed file; for any other
			// client, or none, the action does nothing.
			if (toolClient instanceof SimpleQMLPreview) {
				SimpleQMLPreview client = (SimpleQMLPreview) toolClient;
				IFile file = client.getResource();
				IProject project = file.getProject();
				try {
					AssetResolver adaptability = UIAdaptability.get(project);
					List<Selector> selectors = adaptability.findSelectors(file);
					System.out.println("UI Adaptability: Working with: " + file);
					System.out.println("findSelectors: " + selectors.toString());
					URI assetURI = adaptability.getAssetURI(file);
					System.out.println("assetURI: " + assetURI);
					IFile foundFile = adaptability.getFile(assetURI, selectors
							.toArray(new Selector[0]));
					System.out.println("findFile: " + foundFile);
					List<IFile> files = adaptability.getFilesForAsset(assetURI);
					System.out.println("getAllFiles: " + files);
					IFile fileByContext = adaptability.getFile(file, new URI("boss.qml"));
					System.out.println("getFileByContext: " + fileByContext);

					URI resolvedURI = adaptability.resolveURI(file, new URI(
							"../../../../boss.qml"));
					System.out.println("resolveURI: [../../../../boss.qml] " + resolvedURI);
					resolvedURI = adaptability.resolveURI(file, new URI("boss.qml"));
					System.out.println("resolveURI: [boss.qml] " + resolvedURI);
					resolvedURI = adaptability.resolveURI(file, new URI("asset:///boss.qml"));
					System.out.println("resolveURI: [asset:///boss.qml]" + resolvedURI);
					// valid references

					System.out.println("isValidReference: [custom]"
							+ adaptability.isValidReference(new Path("custom")));
					System.out.println("isValidReference: [../custom]"
							+ adaptability.isValidReference(new Path("../custom")));
					System.out.println("isValidReference: [../../custom]"
							+ adaptability.isValidReference(new Path("../../custom")));
					System.out.println("isValidReference: [720x720/custom]"
							+ adaptability.isValidReference(new Path("720x720/custom")));

					System.out.println(" --- ");
				} catch (CoreException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
