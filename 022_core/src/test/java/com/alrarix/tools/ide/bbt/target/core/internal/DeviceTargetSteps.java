package com.alrarix.tools.ide.bbt.target.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.bbt.target.core.internal.log.SloginfoService;
import com.alrarix.tools.ide.target.core.ITargetConfigurationWorkingCopy;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.SystemHelper;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

/** The steps of {@link DeviceTargetTest} that run inside the platform. */
final class DeviceTargetSteps {

	private DeviceTargetSteps() {
	}

	static void useKey(String key) {
		BBTTargetPreferences.setSSHKeyPath(key);
	}

	/** Creates a device target through the provider, points it at the agent and connects it. */
	static ITargetConnection createAndConnect(String name, String password, int agentPort) throws Exception {
		BBTTargetTargetProvider provider = new BBTTargetTargetProvider();
		assertTrue(provider.validateTargetName(name).isOK());
		ITarget target = provider.createTarget(name, "127.0.0.1", password, new NullProgressMonitor());
		assertNotNull(target);
		assertEquals(IStatus.ERROR, provider.validateTargetName(name).getSeverity());
		ITargetConnection connection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(name);
		ITargetConfigurationWorkingCopy copy = ((BBTTargetConfiguration) connection.getTargetConfiguration()).getWorkingCopy();
		copy.setAttribute(IQconnTargetConfigurationConstants.PORT, Integer.toString(agentPort));
		assertTrue(copy.save().isOK());
		connection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(name);
		connection.getTargetConfiguration().getType().getDelegate().connect(connection, null, 30000, true);
		return connection;
	}

	static void targetConnectsWithItsPassword(int agentPort) throws Exception {
		ITargetConnection connection = createAndConnect("device", "secret", agentPort);
		assertTrue(connection.isConnected(), connection.getConnectionStatus().getMessage());
		Object target = Platform.getAdapterManager().getAdapter(connection.getTargetConfiguration(), ITarget.class);
		assertSame(((BBTTargetConfiguration) connection.getTargetConfiguration()).getDescriptor(), target);
		List<ITarget> targets = new ArrayList<>();
		new BBTTargetTargetProvider().getTargets(targets, null);
		assertTrue(targets.contains(target));
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject("device").hasNature(BBTTargetCore.BBT_TARGET_NATURE_ID));
	}

	static void wrongPasswordIsRefused(int agentPort) throws Exception {
		ITargetConnection connection = createAndConnect("locked", "wrong", agentPort);
		assertTrue(!connection.isConnected());
		assertEquals(IStatus.CANCEL, connection.getConnectionStatus().getSeverity());
		assertEquals("Connection refused: The device password you provided is incorrect.  Please re-enter your password and try again.",
				connection.getConnectionStatus().getMessage());
	}

	static void keysAreValidated(String dir) throws Exception {
		assertTrue(BBTTargetUtil.isKeyValid(BBTTargetPreferences.getSSHKeyPath()).isOK());
		assertTrue(message(dir + "/none").contains("does not exist"));
		Path lone = Path.of(dir, "lone");
		Files.copy(Path.of(BBTTargetPreferences.getSSHKeyPath()), lone);
		assertTrue(message(lone.toString()).contains("does not have a corresponding public key"));
		KeyPair small = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		small.writePrivateKey(dir + "/small");
		small.writePublicKey(dir + "/small.pub", "");
		assertTrue(message(dir + "/small").contains("minimum key length of 4096-bits"));
		Files.writeString(Path.of(dir, "junk"), "junk");
		Files.writeString(Path.of(dir, "junk.pub"), "junk");
		assertTrue(message(dir + "/junk").contains("not a valid key"));
	}

	private static String message(String key) {
		IStatus status = BBTTargetUtil.isKeyValid(key);
		assertEquals(IStatus.ERROR, status.getSeverity());
		return status.getMessage();
	}

	/**
	 * Packages of each architecture against the connected device of {@link #targetConnectsWithItsPassword},
	 * which reports the CPU of the programs it runs (x86_64le, aarch64le): no packaged architecture
	 * starts with it, so each names the kind of target it lacks.
	 */
	static void packageArchitectureNeedsAMatchingConnectedTarget() throws Exception {
		ITargetConnection device = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName("device");
		assertTrue(device.getTargetModel().getSystem().createRefreshRequest(new DataKey[] { IDataKeyList.sysCPU }).perform(10000));
		assertTrue(SystemHelper.getCPU(device.getTargetModel().getSystem()).endsWith("le"));
		IProject app = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
		app.create(null);
		app.open(null);
		BBTTargetTargetProvider provider = new BBTTargetTargetProvider();

		List<ITarget> result = new ArrayList<>();
		assertEquals("Unable to find a connected simulator.", provider.getTargetsForBar(bar(app, "x86"), result, false, null).getMessage());
		assertEquals("Unable to find a connected device.", provider.getTargetsForBar(bar(app, "armle-v7"), result, false, null).getMessage());
		assertTrue(result.isEmpty());

		assertEquals("Unable to determine BAR file architecture", provider.getTargetsForBar(bar(app, "mips"), result, false, null).getMessage());
	}

	private static org.eclipse.core.runtime.IPath bar(IProject app, String architecture) throws Exception {
		File bar = app.getLocation().append(architecture + ".bar").toFile();
		Files.writeString(bar.toPath(), "Package-Name: app\nPackage-Architecture: " + architecture + "\n");
		return app.getLocation().append(architecture + ".bar");
	}

	static void aDeviceLogWhoseLaunchFailedIsLeftStoppedAndReplaced() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		IQConnDescriptor nowhere = new QConnDescriptor("device", "127.0.0.1", closed.getLocalPort(), false);
		SloginfoService service = SloginfoService.getStream(nowhere);
		service.addConsumer(event -> {
		});
		assertFalse(service.isEnabled());
		assertNotSame(service, SloginfoService.getStream(nowhere));
	}
}
