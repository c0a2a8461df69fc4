package com.alrarix.tools.bbt.core.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.internal.core.packaging.NativeBarPackagerTool;
import com.alrarix.tools.bbt.internal.core.utils.BlackberryTabletSDKUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;
import org.w3c.dom.Element;

class SDKTest {
	@TempDir
	File dir;

	/**
	 * The constructor parses the description, so the override records into this list rather than
	 * into fields of its own that are not yet set.
	 */
	static final List<String> parsed = new ArrayList<String>();

	@Test
	void theDescriptionOfTheInstallIsHandedOnElementByElement() throws Exception {
		// The description file must exist before the constructor reads it.
		Files.writeString(new File(dir, AbstractBlackBerryTabletSDKDescriptor.DESCRIPTION_FILE).toPath(),
				"<sdk-description><devices/><permissions/></sdk-description>");
		parsed.clear();
		new TestSDK(dir) {
			@Override
			public boolean parseElement(Element element) {
				// Each child of the root element is handed on, in document order.
				return parsed.add(element.getNodeName());
			}
		};
		// The root element itself is not handed on.
		assertEquals(List.of("devices", "permissions"), parsed);
	}

	@Test
	void theValidatorNamesWhatTheInstallLacks() throws Exception {
		// A missing install folder fails on its host folder.
		IStatus status = new TestSDK(new File(dir, "none")).getValidator().validate();
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage().contains("host folder"), status.getMessage());

		// With no signer script, the message ends in the path where the validator looked for it.
		status = new TestSDK(dir, NativeBarPackagerTool.TOOL_NAME, BarDeployerTool.TOOL_NAME).getValidator().validate();
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage().endsWith("usr/bin/" + BarSignerTool.TOOL_NAME), status.getMessage());

		assertTrue(new TestSDK(dir, NativeBarPackagerTool.TOOL_NAME, BarDeployerTool.TOOL_NAME, BarSignerTool.TOOL_NAME)
				.getValidator().validate().isOK());
	}

	@Test
	void versionsCompareSegmentBySegment() {
		// Segments compare as numbers, so 10 beats 6 here.
		assertTrue(BlackberryTabletSDKUtils.compareVersions("1.10", "1.6") > 0);
		assertTrue(BlackberryTabletSDKUtils.compareVersions("1.4.1", "1.6") < 0);
		assertEquals(0, BlackberryTabletSDKUtils.compareVersions("2.0", "2.0.0"));
		assertTrue(BlackberryTabletSDKUtils.compareVersions(null, "1.6") < 0);
		assertTrue(BlackberryTabletSDKUtils.compareVersions("1.6", "not a version") > 0);
		assertTrue(BlackberryTabletSDKUtils.isVersionAtLeast("2.0.0.1234", new Version(2, 0, 0)));
		assertTrue(BlackberryTabletSDKUtils.isVersionAtLeast("10.2", new Version(2, 0, 0)));
		assertFalse(BlackberryTabletSDKUtils.isVersionAtLeast("1.9.9", new Version(2, 0, 0)));
		assertFalse(BlackberryTabletSDKUtils.isVersionAtLeast(null, new Version(2, 0, 0)));
	}
}
