package com.alrarix.tools.ide.bbt.core;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.libraries.LibraryDescriptor;

import java.util.Collection;

/**
 * SDK descriptor that also reports the libraries it can add to a project as dependencies.
 */
public interface IBlackBerryTabletNativeSDKDescriptor extends IBlackBerryTabletSDKDescriptor {
	/**
	 * Return information about libraries (dependencies) provided by this SDK.
	 */
	Collection<LibraryDescriptor> getLibraries();
}
