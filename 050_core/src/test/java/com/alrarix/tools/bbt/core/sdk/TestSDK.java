package com.alrarix.tools.bbt.core.sdk;

import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;
import com.alrarix.tools.bbt.internal.core.packaging.NativeBarPackagerTool;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * An SDK install laid out in a folder as the IDE expects one: host/usr/bin holds the packager,
 * deploy and signer scripts, which run the project's tools from the test class path.
 */
class TestSDK extends AbstractBlackBerryTabletSDKDescriptor {

	final File base;

	TestSDK(File base, String... tools) throws Exception {
		super(BlackBerryTabletHostConfiguration.INSTANCE, new Path(base.getPath()), null);
		this.base = base;
		File bin = new File(base, "host/usr/bin");
		// An install with no tools gets no host folder at all.
		if (tools.length > 0) {
			bin.mkdirs();
		}
		for (String tool : tools) {
			// The packager and deployer names pick their own main classes; any other name runs the
			// signer.
			String main = tool.equals(NativeBarPackagerTool.TOOL_NAME) ? "com.alrarix.bbt.nativepackager.BarNativePackager"
					: tool.equals(BarDeployerTool.TOOL_NAME) ? "com.alrarix.bbt.deploy.Deploy" : "net.rim.device.codesigning.barsigner.BarSigner";
			File script = new File(bin, tool);
			// Each script starts a new JVM on this test's class path. user.home points at the base
			// folder so the tools keep their files there, security.manager=allow lets a tool
			// install a security manager on newer JDKs, and the exports open the JDK's internal
			// XML classes.
			Files.write(script.toPath(), ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -Djava.security.manager=allow"
					+ " -Duser.home='" + base + "' --add-exports java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED"
					+ " --add-exports java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED -cp '"
					+ System.getProperty("java.class.path") + "' " + main + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
			// The script must be executable to run as a command.
			script.setExecutable(true);
		}
	}

	@Override
	public ISDKKind getPlatformKind() {
		return null;
	}

	@Override
	public String getName() {
		return "test SDK";
	}

	@Override
	public String getVersion() {
		return "2.1.0";
	}

	@Override
	public IPath getBasePath() {
		// The SDK's base is the host folder under the given folder, not the given folder itself.
		return new Path(base.getPath()).append("host");
	}

	@Override
	public IPath getToolsPath() {
		return getBasePath().append("usr/bin");
	}

	@Override
	public IPermissionSet getPermissions() {
		return permissions;
	}

	@Override
	public AbstractBarPackagerTool getBarPackager() {
		return new NativeBarPackagerTool(this, hostConfig);
	}

	@Override
	public BarDeployerTool getBarDeployer() {
		return new BarDeployerTool(this, hostConfig);
	}

	@Override
	public BarSignerTool getBarSigner() {
		return new BarSignerTool(this, hostConfig, ISigningCredentialsProviderRegistry.INSTANCE);
	}

	@Override
	protected BlackBerryTabletXML createBlackBerryTabletXML(IFile xml) {
		// No descriptor model is built for this SDK.
		return null;
	}

	/** The descriptor file of a project folder, as the workspace would give it. */
	static IFile file(File file) {
		// The proxies answer only getLocation and getProject. Every other call returns null, so
		// any method returning a primitive would fail.
		IProject project = (IProject) Proxy.newProxyInstance(TestSDK.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> method.getName().equals("getLocation") ? new Path(file.getParent()) : null);
		return (IFile) Proxy.newProxyInstance(TestSDK.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> method.getName().equals("getLocation") ? new Path(file.getPath())
						: method.getName().equals("getProject") ? project : null);
	}

	/** A configuration of that descriptor: the root, or a named child. */
	static IBBTConfiguration configuration(IFile file, String name, IBBTConfiguration parent) {
		// Loading and saving do nothing, so the descriptor file is never parsed here.
		BlackBerryTabletXML xml = new BlackBerryTabletXML(file, null, null) {
			@Override
			protected void doLoad(InputStream template) {
			}

			@Override
			protected void doSave() {
			}

			@Override
			protected IBBTConfiguration doGetConfiguration() {
				return null;
			}

			@Override
			protected InputStream getTemplate() {
				return null;
			}
		};
		// Only getBlackBerryTabletXML, getName and getParent are answered; a null parent makes
		// this the root.
		return (IBBTConfiguration) Proxy.newProxyInstance(TestSDK.class.getClassLoader(), new Class<?>[] { IBBTConfiguration.class },
				(proxy, method, args) -> method.getName().equals("getBlackBerryTabletXML") ? xml
						: method.getName().equals("getName") ? name : method.getName().equals("getParent") ? parent : null);
	}
}
