/*
 * Adds device descriptors to the SDK description. parseElement takes over the "devices" element
 * and sends every other element to the tablet SDK superclass. parseDevice builds a
 * DeviceDescriptor for each "device" child from its nested elements and keeps only those that
 * validate. getDevices returns an empty list until a devices element has been parsed.
 */
package com.alrarix.tools.ide.bbt.internal.core;

import com.google.common.collect.ImmutableList;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.alrarix.tools.bbt.core.device.IDeviceDescriptorProvider;
import com.alrarix.tools.bbt.core.sdk.AbstractBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;
import com.alrarix.tools.ide.bbt.internal.core.device.DeviceDescriptor;
import com.alrarix.tools.utils.DOMUtil;
import com.alrarix.tools.utils.collect.Iterables2;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Element;

/**
 * {@link AbstractBlackBerryDeviceSDKDescriptor} adds parsing of the device
 * descriptors defined in an SDK description.
 */
public abstract class AbstractBlackBerryDeviceSDKDescriptor
		extends AbstractBlackBerryTabletSDKDescriptor
		implements IDeviceDescriptorProvider {

	/**
	 * Constructor
	 */
	public AbstractBlackBerryDeviceSDKDescriptor(
			final BlackBerryTabletHostConfiguration hostConfig,
			final IPath sdkConfigPath,
			final ISigningCredentialsProviderRegistry signingCredentialsRegistry) {
		super(hostConfig, sdkConfigPath, signingCredentialsRegistry);
	}

	public Collection<? extends IDeviceDescriptor> getDevices() {
		// Lazily set to an immutable empty list, so callers never receive null.
		if (this.devices == null) {
			this.devices = Collections.emptyList();
		}
		return this.devices;
	}

	@Override
	public boolean parseElement(final Element element) {
		boolean result = false;

		if ("devices".equals(element.getNodeName())) {
			// The whole "devices" element is handled here, and its result is always true from
			// parseDevice as defined in this class.
			result = parseDevice(element);
		} else {
			result = super.parseElement(element);
		}

		return result;
	}

	protected boolean parseDevice(final Element element) {
		final ImmutableList.Builder<DeviceDescriptor> devDescriptors
			= ImmutableList.builder();

		for (final Element dev : DOMUtil.getElements(element, "device")) {

			final DeviceDescriptor.Builder deviceBuilder
				= DeviceDescriptor.builder();

			Iterables2.apply(
				DOMUtil.elements(dev),
				DOMUtil.switchParser(new Object() {
					private String toString(final Element element) {
						return element.getTextContent().trim();
					}

					@SuppressWarnings("unused")
					private void caseName(final Element element) {
						deviceBuilder.addName(toString(element));
					}

					@SuppressWarnings("unused")
					private void casePpi(final Element element) {
						deviceBuilder.addPpi(toString(element));
					}

					@SuppressWarnings("unused")
					private void caseWidth(final Element element) {
						deviceBuilder.addWidth(toString(element));
					}

					@SuppressWarnings("unused")
					private void caseHeight(final Element element) {
						deviceBuilder.addHeight(toString(element));
					}

					@SuppressWarnings("unused")
					private void caseIcon(final Element element) {
						// The children of an icon element get their own nested parser, so width
						// and height inside icon set the icon size and not the device size.
						Iterables2.apply(
							DOMUtil.elements(element),
							DOMUtil.switchParser(new Object() {
								private String toString(final Element element) {
									return element.getTextContent().trim();
								}

								@SuppressWarnings("unused")
								private void caseWidth(final Element element) {
									deviceBuilder.addIconWidth(toString(element));
								}

								@SuppressWarnings("unused")
								private void caseHeight(final Element element) {
									deviceBuilder.addIconHeight(toString(element));
								}
							})
						);
					}

					@SuppressWarnings("unused")
					private void caseOrientation(final Element element) {
						deviceBuilder.addOrientation(toString(element));
					}

					@SuppressWarnings("unused")
					private void caseKind(final Element element) {
						deviceBuilder.addDeviceKind(toString(element));
					}
				})
			);

			final IStatus status = deviceBuilder.validate();
			// Devices whose validation severity is below ERROR are kept, and ERROR or CANCEL drops
			// them silently.
			if (status.getSeverity() < IStatus.ERROR) {
				devDescriptors.add(deviceBuilder.build());
			}
		}

		// The immutable list replaces any earlier devices, so a second devices element does not
		// add to the first.
		this.devices = devDescriptors.build();

		return true;
	}

	private Collection<? extends IDeviceDescriptor> devices;

}
