package com.alrarix.tools.bbt.core.sdk;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;

import org.eclipse.core.runtime.IStatus;

/**
 * A configuration of an app descriptor: the root stands for all configurations and holds the
 * assets they share; its children are the named configurations (matching the build
 * configurations), each with its own assets.
 */
public interface IBBTConfiguration {

	String getName();

	BlackBerryTabletXML getBlackBerryTabletXML();

	/**
	 * The root has no parent. The packager relies on this to tell the root from named
	 * configurations.
	 */
	IBBTConfiguration getParent();

	Iterable<? extends IBBTConfiguration> getChildren();

	/** The child with the name, or <code>null</code>. */
	IBBTConfiguration getChild(String name);

	IBBTConfiguration createChild(String id, String name);

	Iterable<? extends BBTAsset> getAssets();

	/** The assets of this configuration, after those of the root when inherited ones are asked for. */
	Iterable<? extends BBTAsset> getAssets(boolean includeInherited);

	/** The entry point among the assets, inherited ones included, or <code>null</code>. */
	BBTAsset getEntryPoint();

	/** Adds a copy of the asset; <code>null</code> when it cannot be added. */
	BBTAsset addAsset(BBTAsset asset);

	Iterable<? extends BBTAsset> addAssets(Iterable<? extends BBTAsset> assets);

	boolean removeAsset(BBTAsset asset);

	boolean removeAssets(Iterable<? extends BBTAsset> assets);

	IStatus validate();
}
