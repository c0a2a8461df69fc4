package com.alrarix.tools.ide.qde.managedbuilder.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.junit.jupiter.api.Test;

class MBSMetadataUtilTest {
	private static final String CPU = "com.alrarix.qcc.option.cpu";

	@Test
	void aConfigurationMadeFromADefinitionHasItsToolChainArtefactTypeAndOptions() throws Exception {
		BuildDefinitions.load();
		Configuration parent = (Configuration) ManagedBuildManager
				.getExtensionConfiguration("com.alrarix.qcc.configuration.sharedLib.debug");
		// This builds a child of the extension configuration, in a managed project without an
		// IProject, so it inherits the definition's tool chain and options.
		IConfiguration config = new Configuration(new ManagedProject(null), parent,
				ManagedBuildManager.calculateChildId(parent.getId(), null), true, false);

		assertTrue(MBSMetadataUtil.isA(config.getToolChain(), "com.alrarix.qcc.toolChain"));
		// A tool's id is not in the tool chain's ancestry, so isA must be false for it.
		assertFalse(MBSMetadataUtil.isA(config.getToolChain(), "com.alrarix.qcc.tool.compiler"));
		assertEquals("org.eclipse.cdt.build.core.buildArtefactType.sharedLib",
				MBSMetadataUtil.getBuildVariable(config, "org.eclipse.cdt.build.core.buildArtefactType"));
		assertEquals("Debug", MBSMetadataUtil.getBuildVariable(config, "ConfigName"));
		// An unknown variable yields null, not an empty string.
		assertNull(MBSMetadataUtil.getBuildVariable(config, "NoSuchVariable"));
		assertEquals("lib", config.getOutputPrefix("so"));

		ITool compiler = config.getToolsBySuperClassId("com.alrarix.qcc.tool.compiler")[0];
		assertTrue(compiler.getOptionBySuperClassId("com.alrarix.qcc.option.compile.debug").getBooleanValue());

		ManagedBuildManager.setOption(config, config.getToolChain(), ManagedBuildManager.getExtensionOption(CPU),
				"com.alrarix.qcc.option.gen.cpu.x86");
		assertEquals("com.alrarix.qcc.option.gen.cpu.x86",
				config.getToolChain().getOptionBySuperClassId(CPU).getStringValue());
		// Setting the option on the child leaves the parent definition's armle-v7 value as it was.
		assertEquals("com.alrarix.qcc.option.gen.cpu.armle-v7",
				parent.getToolChain().getOptionBySuperClassId(CPU).getStringValue());
	}
}
