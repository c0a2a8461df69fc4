package com.alrarix.tools.bbt.core.device;

import java.util.Collection;

/**
 * Supplies the devices that an SDK describes; SDK descriptors implement it or adapt to it.
 */
public interface IDeviceDescriptorProvider {

	/**
	 * Elements may be of any IDeviceDescriptor subtype, so the collection can be read but not
	 * added to.
	 */
	Collection<? extends IDeviceDescriptor> getDevices();
}
