/*
 * Declares a pluggable check that lists, as strings, the dependencies an asset lacks within a
 * container.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;

import java.util.Map;

public interface AssetDependencyAnalyzer {

	Iterable< String > findMissingDependencies( Asset asset, Container appDescr, Map< Object, Object > properties );
}
