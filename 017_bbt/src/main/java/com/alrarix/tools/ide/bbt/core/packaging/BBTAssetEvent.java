/*
 * An empty event type for packaging assets, with no fields or methods.
 */
package com.alrarix.tools.ide.bbt.core.packaging;

public class BBTAssetEvent {
}
