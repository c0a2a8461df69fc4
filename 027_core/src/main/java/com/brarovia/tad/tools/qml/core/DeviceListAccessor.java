/*
 * Holds one process-wide list of target devices and stores each project's chosen device in a
 * ".device" properties file at the project root. get() builds that list once, based on the SDK
 * flavor: R9 gets only the all-touch unified device, and other flavors get the native SDK
 * provider's devices minus any named PlayBook. getTargetDevice reads the stored width, height, ppi
 * and kind and picks the listed device matching the most of them. If nothing can be read or
 * matched, it falls back to the all-touch device and writes that choice back through
 * storeTargetDevice.
 */
package com.brarovia.tad.tools.qml.core;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.alrarix.tools.bbt.core.device.IDeviceDescriptorProvider;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("restriction")
public class DeviceListAccessor {
	/**
	 * Has zero ppi, width and height, and is not part of temporaryDeviceList.
	 */
	public static final IDeviceDescriptor DEFAULT_DEVICE = new TemporaryDeviceDesc("Any device", 0, 0, 0,
			IDeviceDescriptor.DeviceKind.PHONE, IDeviceDescriptor.Orientation.PORTRAIT);
	/**
	 * Constructor arguments are name, ppi, width, height, kind, orientation, so this is 356 ppi at
	 * 768 by 1280.
	 */
	public static final TemporaryDeviceDesc UNIFIED_DEVICE_LSERIES = new TemporaryDeviceDesc("BlackBerry 10 All Touch",
			356, 768, 1280, IDeviceDescriptor.DeviceKind.PHONE, IDeviceDescriptor.Orientation.PORTRAIT);
	public static final TemporaryDeviceDesc UNIFIED_DEVICE_NSERIES = new TemporaryDeviceDesc("BlackBerry 10 Keyboard",
			330, 720, 720, IDeviceDescriptor.DeviceKind.PHONE, IDeviceDescriptor.Orientation.PORTRAIT);

	/**
	 * Element 0 is the fallback that getTargetDevice returns and stores when nothing matches.
	 */
	private static final IDeviceDescriptor[] temporaryDeviceList = { UNIFIED_DEVICE_LSERIES, UNIFIED_DEVICE_NSERIES };

	/**
	 * Read and assigned only while holding the class lock in get().
	 */
	private static DeviceListAccessor instance;

	private static final String DEVICE_STORAGE_FILE = ".device";

	private static final String PROJECT_TARGET_DEVICE_DEFINITION = "Project target device definition.";
	/**
	 * Either a singleton list or an unmodifiable list, so callers cannot change it.
	 */
	private final List<IDeviceDescriptor> devices;

	private DeviceListAccessor(List<IDeviceDescriptor> devices) {
		this.devices = devices;
	}

	public static DeviceListAccessor get() {
		// Locking on the class makes the null check and the construction one step, so concurrent
		// callers share a single instance. Nothing here resets it, so the list reflects the SDK
		// state at the first call.
		synchronized (DeviceListAccessor.class) {
			if (instance == null) {
				instance = new DeviceListAccessor(loadListOfAvailableDevices());
			}
			return instance;
		}
	}

	private static List<IDeviceDescriptor> loadListOfAvailableDevices() {
		SDKInfo sdkInfo = SDKInfo.get(null);
		if (sdkInfo.getFlavor() == SDKInfo.Flavor.R9) {

			// Under R9 only the all-touch device is offered, whatever the SDK provides.
			return Collections.<IDeviceDescriptor> singletonList(UNIFIED_DEVICE_LSERIES);
		} else {
			List<IDeviceDescriptor> devices = new LinkedList<IDeviceDescriptor>();
			IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE
					.getSDK(BBTNativeSDK.KIND, null);
			IDeviceDescriptorProvider provider = (IDeviceDescriptorProvider) Platform.getAdapterManager()
					.getAdapter(sdk, IDeviceDescriptorProvider.class);
			// With no provider the list stays empty; findNearestMatch then returns null and
			// getTargetDevice falls back to the default device.
			if (provider != null) {
				Collection<? extends IDeviceDescriptor> providerDevices = provider.getDevices();
				for (IDeviceDescriptor device : providerDevices) {
					// The match is case-insensitive here, while getCascadesDeviceId compares the
					// name case-sensitively.
					if (!"PlayBook".equalsIgnoreCase(device.getName())) {
						devices.add(device);
					}
				}
			}
			return Collections.unmodifiableList(devices);
		}
	}

	public List<IDeviceDescriptor> getDevices() {
		return devices;
	}

	/**
	 * Reading can also write: when no device is found, the fallback is saved, which creates or
	 * overwrites the .device file.
	 */
	public IDeviceDescriptor getTargetDevice(IProject project) {
		IDeviceDescriptor device = null;
		try {
			final IFile devf = getDeviceAssetsFile(project);
			// A missing file skips straight to the fallback below.
			if (devf.isAccessible()) {
				Properties deviceProperties = new Properties();
				InputStream in = devf.getContents();
				try {
					deviceProperties.load(in);
				} finally {
					// Closing in finally releases the stream even if load throws; that exception
					// then reaches the outer catch and is logged as a warning.
					in.close();
				}

				device = findNearestMatch(deviceProperties);
			}
		} catch (Exception e)
		{
			ILog log = QMLCorePlugin.getDefault().getLog();
			log.log(new Status(IStatus.WARNING, "com.brarovia.tad.tools.qml.core",
					"Problem loading device description file. Default supported device will be returned.", e));
		}

		// Reached when the file is missing or unreadable, or when no listed device matched any
		// stored property.
		if (device == null) {
			device = temporaryDeviceList[0];
			try {
				// If storing fails, the stack trace is printed and not rethrown, so the caller
				// still gets the device.
				storeTargetDevice(project, device);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return device;
	}

	/**
	 * Only width, height, ppi and kind are written, not name or orientation, so a reload matches
	 * on those four values alone. The properties are serialised in memory first and then handed to
	 * the workspace file as a stream.
	 */
	public void storeTargetDevice(IProject project, IDeviceDescriptor device) throws CoreException {
		Properties properties = new Properties();

		storeValues(device, properties);
		final IFile assetsFile = getDeviceAssetsFile(project);

		ByteArrayOutputStream output = null;
		ByteArrayInputStream input = null;
		try {
			output = new ByteArrayOutputStream();
			// The comment constant becomes the header line, followed by a timestamp line and the
			// key=value lines.
			properties.store(output, PROJECT_TARGET_DEVICE_DEFINITION);
			output.flush();
			input = new ByteArrayInputStream(output.toByteArray());
			if (assetsFile.exists()) {
				// force is true and keepHistory is false.
				assetsFile.setContents(input, true, false, null);
			} else {
				assetsFile.create(input, false, null);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void storeValues(IDeviceDescriptor device, Properties properties) {
		properties.setProperty("width", Integer.toString(device.getWidth()));
		properties.setProperty("height", Integer.toString(device.getHeight()));
		properties.setProperty("ppi", Integer.toString(device.getPPI()));
		// Kind is stored through toString, which is the same form findNearestMatch compares
		// against.
		properties.setProperty("kind", device.getKind().toString());

	}

	/**
	 * Counts how many of the four stored values each device matches. Because the test is strictly
	 * greater, a tie keeps the earlier device, and a device with zero hits is never chosen, which
	 * gives null. For example, with stored 720, 720, 330, PHONE against both unified devices, the
	 * all-touch device scores 1 (kind only) and the keyboard device scores 4, so the keyboard
	 * device wins.
	 */
	private IDeviceDescriptor findNearestMatch(Properties map) {
		int bestHits = 0;
		IDeviceDescriptor result = null;
		for (IDeviceDescriptor device : devices) {
			int localHits = 0;
			// A missing key gives null from get, so that property simply scores no hit.
			if (Integer.toString(device.getHeight()).equals(map.get("height"))) {
				localHits++;
			}
			if (Integer.toString(device.getWidth()).equals(map.get("width"))) {
				localHits++;
			}
			if (Integer.toString(device.getPPI()).equals(map.get("ppi"))) {
				localHits++;
			}
			if (device.getKind().toString().equals(map.get("kind"))) {
				localHits++;
			}
			if (localHits > bestHits) {
				result = device;
				bestHits = localHits;
			}
		}
		return result;
	}

	private IFile getDeviceAssetsFile(IProject project) {
		return project.getFile(DEVICE_STORAGE_FILE);
	}

	/**
	 * PlayBook is recognised by name and the unified devices by equals. For TemporaryDeviceDesc,
	 * equals ignores the name, so any descriptor with the same kind, size, ppi and orientation
	 * gets the same id.
	 */
	public String getCascadesDeviceId(IDeviceDescriptor dd) {
		String name = dd.getName();
		if ("PlayBook".equals(name)) {
			return "PlayBook";
		}
		if (UNIFIED_DEVICE_LSERIES.equals(dd)) {
			return "Colt";
		}
		if (UNIFIED_DEVICE_NSERIES.equals(dd)) {
			return "Nevada";
		}
		return "Unknown";
	}

	/**
	 * An immutable IDeviceDescriptor. Its private constructor means instances are created only
	 * within DeviceListAccessor.
	 */
	public static class TemporaryDeviceDesc implements IDeviceDescriptor {

		private final String name;
		private final int ppi;
		private final int width;
		private final int height;
		private final DeviceKind kind;
		private final Orientation orientation;

		private TemporaryDeviceDesc(final String name, final int ppi, final int width, final int height,
				DeviceKind kind, Orientation orientation) {
			this.name = name;
			this.ppi = ppi;
			this.width = width;
			this.height = height;
			this.kind = kind;
			this.orientation = orientation;
		}

		public String getName() {
			return name;
		}

		public int getPPI() {
			return ppi;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		/**
		 * Icon size is fixed at 51 by 51 for every instance.
		 */
		public int getIconWidth() {
			return 51;
		}

		public int getIconHeight() {
			return 51;
		}

		public DeviceKind getKind() {
			return kind;
		}

		/**
		 * Compares kind, height, width, ppi and orientation through the other object's getters, so
		 * it can equal any IDeviceDescriptor implementation; the name takes no part.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || !(o instanceof IDeviceDescriptor))
				return false;

			IDeviceDescriptor that = (IDeviceDescriptor) o;

			if (kind != that.getKind())
				return false;
			if (height != that.getHeight())
				return false;
			if (width != that.getWidth())
				return false;
			if (ppi != that.getPPI())
				return false;
			if (orientation != that.getOrientation())
				return false;

			return true;
		}

		public Orientation getOrientation() {

			return orientation;
		}

		/**
		 * Uses the same five fields as equals, so equal instances hash alike.
		 */
		@Override
		public int hashCode() {
			int result = ppi;
			result = 31 * result + width;
			result = 31 * result + height;
			result = 31 * result + (kind != null ? kind.hashCode() : 0);
			result = 31 * result + (orientation != null ? orientation.hashCode() : 0);
			return result;
		}

	}

}
