/*
 * Extends the common packager option set with flags for AIR builds: an external SDK path,
 * switching off AIR validation, a captive runtime path, native extension packages and a forced AIR
 * version. It also moves some inherited options into the advanced or hidden help tiers so that
 * public help stays short.
 */
package com.alrarix.bbt.airpackager;

import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.Option;

public class AirOptions extends CommonOptions {

	Option FLEX_SDK;
	Option NO_AIR_VALIDATION;
	Option CAPTIVE_PATH;
	Option ANE;
	Option FORCE_AIR_VERSION;
	

	@Override
	public void addPackagingOptions() {
		super.addPackagingOptions();
		TARGET_FORMAT.setHelpMessage("specify a target format (bar|bar-debug|bar-emulator-captive-runtime|bar-emulator-captive-runtime-debug|bar-captive-runtime|bar-captive-runtime-debug). Debug format implies debugger connection on startup.");
		FLEX_SDK=add("-flexsdk <path>", "specify a path to the external Flex SDK (used for validation)");
		NO_AIR_VALIDATION=addA("-noAirValidation", "turn off AIR validation");
		CAPTIVE_PATH=addA("-captiveRuntime <path>", "path to captive air runtime, it will be packaged with the application (for beta testing)");
		ANE=add("-ane < file>", "add the given AIR native extension package (.ane)");
		// Marked multi so -ane can be repeated; the packager reads every occurrence through
		// getArgs.
		ANE.setMulti(true);
		FORCE_AIR_VERSION=addA("-forceAirVersion <ver>", "force air version to <ver> in app.xml");

		// Options that stay usable but are hidden from the public help that main prints.
		CONFIGURATION.setVisibility(Option.OptionVisibity.ADVANCED);
		ARG.setVisibility(Option.OptionVisibity.HIDDEN);
		ENV.setVisibility(Option.OptionVisibity.ADVANCED);
		COMMAND_LIST_ASSETS.setVisibility(Option.OptionVisibity.ADVANCED);

	}
	
	@Override
	public void addDeploymentOptions() {
		// No deployment options are added beyond the common ones.
		super.addDeploymentOptions();

	}

	@Override
	public void addFileOptions() {
		super.addFileOptions();
		BUILD_VAR.setVisibility(Option.OptionVisibity.ADVANCED);
	}
	
	/**
	 * Prints the public help of the AIR options
	 */
	public static void main(String[] args){
		// Only the PUBLIC tier is printed, so options set to ADVANCED or HIDDEN above do not
		// appear.
		AirOptions ao=new AirOptions();
		ao.printHelp(Option.OptionVisibity.PUBLIC);
		
	}

}
