package com.alrarix.tools.bbt.core.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool.DeploymentMethod;
import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.credentials.TargetCredentials;
import com.alrarix.tools.bbt.internal.core.packaging.BARManifest;
import com.alrarix.tools.bbt.internal.core.packaging.NativeBarPackagerTool;
import com.alrarix.tools.bbt.internal.core.utils.BlackberryTabletSDKUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.InstallerService;

/** The packager and deploy tools run as an SDK install lays them out, against the device stand-in. */
class ToolsTest {
	@TempDir
	static File dir;
	static TestSDK sdk;
	static IBBTConfiguration root;
	static String bar;

	@BeforeAll
	static void packageTheApplication() throws Exception {
		// All three tools are laid out, so the install validates.
		sdk = new TestSDK(dir, NativeBarPackagerTool.TOOL_NAME, BarDeployerTool.TOOL_NAME, BarSignerTool.TOOL_NAME);
		File project = new File(dir, "project");
		project.mkdirs();
		File descriptor = new File(project, "bar-descriptor.xml");
		Files.writeString(descriptor.toPath(), "<qnx><id>com.example.hello</id><name>Hello</name><versionNumber>1.0.0</versionNumber>"
				+ "<author>Dev</author><asset path=\"hello\" entry=\"true\">hello</asset></qnx>");
		Files.writeString(new File(project, "hello").toPath(), "#!/bin/sh\necho hello\n");
		// icon.png is on disk but not in the descriptor; only the first test packages it, as an
		// extra asset.
		Files.writeString(new File(project, "icon.png").toPath(), "an icon");
		// "(All Configurations)" is the root and has no parent.
		root = TestSDK.configuration(TestSDK.file(descriptor), "(All Configurations)", null);
		// The package is written in dir, beside the project folder.
		bar = new File(dir, "hello.bar").getPath();
	}

	static AbstractBarPackagerTool packager(BBTAsset... assets) {
		AbstractBarPackagerTool packager = sdk.getBarPackager();
		packager.setConfiguration(root);
		packager.setAssets(List.of(assets));
		return packager;
	}

	@Test
	void packagesTheAssetsAndReadsThePackageBack() throws Exception {
		AbstractBarPackagerTool packager = packager(new BBTAsset("hello", "hello", BBTAsset.BBTAssetType.ENTRY_POINT),
				new BBTAsset("icon.png", "icon.png", BBTAsset.BBTAssetType.OTHER));
		SDKToolResult result = packager.packageSyncBar(bar, dir, AbstractBarPackagerTool.PackagingMethod.DEVELOPMENT, null);
		assertTrue(result.getStatus().isOK(), result.getStatus().getMessage());

		// Keys are paths inside the package under native/, and values are the local files. The
		// descriptor is not listed.
		Map<String, String> files = packager.getTargetFileMap(result);
		assertEquals(new File(dir, "project/hello").getPath(), files.get("native/hello"));
		assertEquals(new File(dir, "project/icon.png").getPath(), files.get("native/icon.png"));
		assertNull(files.get("native/bar-descriptor.xml"));

		BARManifest manifest = new BARManifest(new File(bar));
		assertTrue(manifest.getAttributes("Archive-Asset-Name").containsAll(List.of("native/hello", "native/icon.png")));
		// DEVELOPMENT packaging marks the package as in development mode.
		assertEquals("true", manifest.getFirstAttribute("Application-Development-Mode"));
		Map<String, String> listed = AbstractBarPackagerTool.parseManifestResult(packager.parseBarManifest(bar, dir, null));
		assertEquals("com.example.hello", listed.get("Package-Name"));
		// The full name is the package name and the package id joined by a dot.
		assertEquals("com.example.hello." + listed.get("Package-Id"), packager.getPackageFullName(new File(bar)));
		// The packager here reports a version older than 1.6.
		assertTrue(BlackberryTabletSDKUtils.compareVersions(sdk.getBarPackagerVersion(), "1.6") < 0, sdk.getBarPackagerVersion());
	}

	@Test
	void aPackagerErrorIsTheResultStatus() {
		// A missing asset fails the packager, and its message, naming the file, becomes the
		// status.
		SDKToolResult result = packager(new BBTAsset("missing.png", "missing.png", BBTAsset.BBTAssetType.OTHER))
				.packageBar(new File(dir, "bad.bar").getPath(), dir, AbstractBarPackagerTool.PackagingMethod.RELEASE, null);
		assertEquals(IStatus.ERROR, result.getStatus().getSeverity());
		assertTrue(result.getStatus().getMessage().contains("missing.png"), result.getStatus().getMessage());
	}

	static ITarget target(String address, String password) {
		return new ITarget() {
			public String getName() {
				return "device";
			}

			public String getId() {
				return "device";
			}

			public String getHostname() {
				return address;
			}

			public ITargetCredentials getCredentials() {
				return new TargetCredentials(password);
			}
		};
	}

	@Test
	void installsAndLaunchesOnTheDevice() throws Exception {
		assertTrue(packager(new BBTAsset("hello", "hello", BBTAsset.BBTAssetType.ENTRY_POINT))
				.packageBar(bar, dir, AbstractBarPackagerTool.PackagingMethod.DEVELOPMENT, null).getStatus().isOK());
		// Port 0 lets the service choose; the address is built from the port it reports.
		InstallerService installer = new InstallerService(0);
		// The device's password is pw, so "pw" is accepted below and "wrong" is refused.
		new Device(new File(dir, "device"), "pw").start(List.of(installer));
		String address = "127.0.0.1:" + installer.getPort();
		BarDeployerTool deployer = sdk.getBarDeployer();

		SDKToolResult result = deployer.deploy(bar, null, target(address, "pw"), null,
				List.of(DeploymentMethod.INSTALL, DeploymentMethod.LAUNCH), null);
		assertTrue(result.getStatus().isOK(), result.getStatus().getMessage());
		// A successful launch reports a positive process id.
		assertTrue(BarDeployerTool.parseLaunchResultForPID(result) > 0, result.getOutput().toString());

		DeviceInfo info = BarDeployerTool.parseDeviceInfoResult(deployer.listDeviceInfo(target(address, "pw")));
		assertTrue(info.getDevicePin().startsWith("0x"));
		// The device reports simulator hardware on x86 hosts and production hardware otherwise.
		assertEquals(System.getProperty("os.arch").matches("amd64|x86.*|i.86") ? DeviceInfo.HardwareType.SIMULATOR
				: DeviceInfo.HardwareType.PRODUCTION, info.getHardwareType());

		result = deployer.deploy(bar, null, target(address, "wrong"), null, List.of(DeploymentMethod.INSTALL), null);
		assertEquals(IStatus.ERROR, result.getStatus().getSeverity());
		assertTrue(result.getStatus().getMessage().contains("Authentication failed"), result.getStatus().getMessage());
	}

	@Test
	void deviceAnswersAreParsedByName() {
		// Answers are matched by name, so the Info line is ignored, and simulator:b:true makes it
		// a simulator.
		assertEquals(DeviceInfo.HardwareType.SIMULATOR, BarDeployerTool.parseDeviceInfoResult(
				result("Info: Sending request: List Device Info", "scmbundle::10.2.0.1", "simulator:b:true")).getHardwareType());
		// devmode::true without the simulator answer gives development hardware.
		DeviceInfo info = BarDeployerTool.parseDeviceInfoResult(result("devmode::true", "scmbundle::10.2.0.1"));
		assertEquals(DeviceInfo.HardwareType.DEVELOPMENT, info.getHardwareType());
		assertEquals("10.2.0.1", info.getOsVersion());
		assertEquals(123, BarDeployerTool.parseLaunchResultForPID(result("result::123")));
		// A result that is not a number gives -1, and a pid inside an Info line is not read.
		assertEquals(-1, BarDeployerTool.parseLaunchResultForPID(result("result::success", "Info: pid::7 is no answer")));
	}

	static SDKToolResult result(String... lines) {
		// An OK result with the given output lines.
		return new SDKToolResult(Status.OK_STATUS, List.of(lines));
	}

	@Test
	void foldedAndRepeatedManifestLinesAreRead() {
		// A line starting with a space continues the line before, so "lo" and "ng.png" make
		// "long.png". Both \n and \r\n end a line.
		BARManifest manifest = new BARManifest("Package-Name: a\nArchive-Asset-Name: x\nEntry-Point-Icon: lo\n ng.png\r\nArchive-Asset-Name: y\n");
		List<String> names = new ArrayList<String>();
		manifest.getAttributeNames().forEach(names::add);
		// Each name is listed once, in order of first appearance.
		assertEquals(List.of("Package-Name", "Archive-Asset-Name", "Entry-Point-Icon"), names);
		assertEquals(List.of("x", "y"), manifest.getAttributes("Archive-Asset-Name"));
		assertEquals("long.png", manifest.getFirstAttribute("Entry-Point-Icon"));
		// An absent name gives an empty list, not null.
		assertEquals(List.of(), manifest.getAttributes("Package-Locale"));
		// Equality ignores where each name appears; the values "x" and "y" keep their order here.
		assertEquals(manifest, new BARManifest("Archive-Asset-Name: x\nArchive-Asset-Name: y\nEntry-Point-Icon: long.png\nPackage-Name: a\n"));
	}
}
