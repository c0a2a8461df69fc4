/*
 * Exposes one shared SDK kind that identifies the BlackBerry native SDK by a fixed ID and display
 * name; KIND is public, static and not final.
 */
package com.alrarix.tools.ide.bbt.core;

import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.internal.core.sdk.AbstractSDKKind;

public class BBTNativeSDK {
	public static ISDKKind KIND = new AbstractSDKKind() {	
		@Override
		public String getID() {
			return "com.alrarix.tools.ide.bbt.core.BBTNativeSDK"; //$NON-NLS-1$
		}
		@Override
		public String getDisplayName() {
			return "BlackBerry Native SDK"; //$NON-NLS-1$
		}
	};
}
