package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * The native SDK of a project, for the tests: its packager lists a package's manifest as the
 * package file's own lines.
 */
public class TestSDKProvider implements IBlackBerryTabletSDKDescriptor.IProvider {

	public ISDKKind getPlatformKind() {
		return BBTNativeSDK.KIND;
	}

	/**
	 * No project, no SDK.
	 */
	public IBlackBerryTabletSDKDescriptor getSDKDescriptor(IProject project) {
		if (project == null) {
			return null;
		}
		// The packager is handed nulls; only getToolName and run are overridden here.
		final AbstractBarPackagerTool packager = new AbstractBarPackagerTool(null, null) {
			@Override
			protected String getToolName() {
				return "packager";
			}

			@Override
			protected SDKToolResult run(List<String> arguments, File directory, IProgressMonitor monitor) {
				try {
					// The last argument is taken as the package file, and its lines are returned
					// as the tool output.
					return new SDKToolResult(Status.OK_STATUS, Files.readAllLines(new File(arguments.get(arguments.size() - 1)).toPath()));
				} catch (IOException e) {
					// An unreadable file gives an error status and no lines.
					return new SDKToolResult(Status.error(e.getMessage()), List.of());
				}
			}
		};
		// Only getBarPackager answers; every other method returns null, which fails for a
		// primitive return type.
		return (IBlackBerryTabletSDKDescriptor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IBlackBerryTabletSDKDescriptor.class },
				(proxy, method, args) -> method.getName().equals("getBarPackager") ? packager : null);
	}

	/**
	 * The provider keeps no state, so these setters ignore what they are given.
	 */
	public void setHostConfiguration(BlackBerryTabletHostConfiguration hostConfig) {
	}

	public void setRegistry(IBlackBerryTabletSDKDescriptor.IRegistry registry) {
	}

	public void setSigningCredentialsRegistry(ISigningCredentialsProviderRegistry signingCredentialsRegistry) {
	}
}
