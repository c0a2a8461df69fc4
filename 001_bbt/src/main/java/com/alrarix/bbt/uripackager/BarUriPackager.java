/*
 * Command-line packager that runs the native packaging flow inherited from BarNativePackager, but
 * with a value provider whose entry point is a URI rather than a file inside the package. It
 * overrides several methods of the base packager: the tool name used in help text, the provider,
 * the option set, the help text itself, and the final step on the BAR packager. In that final step
 * the command-line arguments are handed to the BAR stream before the base finalisation runs.
 */
package com.alrarix.bbt.uripackager;

import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.nativepackager.BarNativePackager;
import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.Option;

import java.io.IOException;

public class BarUriPackager extends BarNativePackager {

	@Override
	protected String getToolName() {
		return "blackberry-uripackager";
	}

	@Override
	protected void initializeProvider() {
		// UriValueProvider takes the entry point from the descriptor's URI, so no entry file has
		// to be packaged.
		setProvider(new UriValueProvider());
	}

	public static void main(String[] args) {
		new BarUriPackager().runPackager(args);
	}

	@Override
	protected CommonOptions createOptions() {
		// The anonymous subclass keeps the standard file options but marks the file group and two
		// file options HIDDEN. printHelp lists only PUBLIC options, so these drop out of the help
		// text.
		return new CommonOptions() {
			@Override
			public void addFileOptions() {
				super.addFileOptions();
				GROUP_FILES.setVisibility(Option.OptionVisibity.HIDDEN);
				FILES_E.setVisibility(Option.OptionVisibity.HIDDEN);
				FILES_C.setVisibility(Option.OptionVisibity.HIDDEN);
			}
		};
	}

	@Override
	protected void printHelp() {
		printVersion();
		System.out.println("Application allows to create a BAR package from web url's and/or deploy the package to target platform");
		System.out.println("Usage:");
		System.out.println("  " + getToolName() + " [<commands>] [<options>] <bar-package> [<app-desc> <files>]");
		System.out.println("Where:");
		System.out.println("  <bar-package>           - a path for the output BAR file");
		System.out.println("  <app-desc>              - a path to the application descriptor file (blackberry-tablet.xml)");
		System.out.println("  <files>                 - paths to files to include in a package (icon and scplashscreen)");
		options.printHelp(Option.OptionVisibity.PUBLIC);
		System.out.println("Examples:");
		System.out.println("Create a development BAR file:");
		System.out.println("   " + getToolName() + " -package out.bar -devMode blackberry-tablet.xml");
		System.out.println();
		System.out.println("Create a signed BAR file for publishing with (icon.png) asset:");
		System.out.println("   " + getToolName() + " -package out.bar -buildId buildId.txt " + "-sign -storepass 123456 blackberry-tablet.xml icon.png");
	}

	@Override
	protected void finalizeBARPackager(BARPackager barPackager) throws IOException {
		// The arguments are set on the stream before super.finalizeBARPackager runs, so they are
		// in place for whatever the base finalisation does with that stream.
		barPackager.getBARStream().setArguments(getArguments());
		super.finalizeBARPackager(barPackager);
	}

}
